package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.utils.NonFocusingScrollView;

public class FormActivity extends BaseFragmentActivity
{
	Context					context;

	/**
	 * Next id for dynamically created inputs. It only ever increases in this class, so page
	 * reloads get fresh ids.
	 */
	public int generatedId;
	/**
	 * Id of the photo button most recently tapped.
	 */
	public int currentImageButtonId;
	private ProgressDialog	progressDialog;

	private int				tableRowHeight;

	/**
	 * Mode 2 disables all table inputs; other values leave them enabled.
	 */
	private int				mode	= 0;

	private boolean imagePathIsLocal(String path)
	{
		// Any path not starting with "/" counts as local, including the empty string.
		return !path.startsWith("/");
	}

	private int getCategoryCount(long subscriberId, long parentCategoryId, boolean inactiveProductsIncluded)
	{
		Cursor cur;
		
		// A parent id of 0 means top level. Only that query is scoped by subscriber and the
		// inactive flag; child categories are fetched by parent alone.
		if (parentCategoryId == 0)
		{
			cur = OnSightDbRepository.getInstance().getTopLevelProductCategoriesBySubscriberCursor(subscriberId, inactiveProductsIncluded);
		}
		else
		{
			cur = OnSightDbRepository.getInstance().getProductCategoriesByParentCategoryCursor(parentCategoryId);
		}
		
		int categoryCount = cur.getCount();
		// The cursor is only needed for its count, so it is closed straight away.
		cur.close();
		
		return categoryCount;
	}
	
	private void loadCategorySpinner(long subscriberId, long parentCategoryId, Spinner spinner, boolean inactiveProductsIncluded)
	{
		Cursor categories;
		if (parentCategoryId == 0)
		{
			categories = OnSightDbRepository.getInstance().getTopLevelProductCategoriesBySubscriberCursor(subscriberId, inactiveProductsIncluded);
		}
		else
		{
			categories = OnSightDbRepository.getInstance().getProductCategoriesByParentCategoryCursor(parentCategoryId);
		}
		
		String[] from = new String[] {"name"};
		int[] to = new int[] {R.id.text1};
		
		SimpleCursorAdapter categorySpinnerAdapter = new SimpleCursorAdapter(this.context, R.layout.form_spinner_template, categories, from, to, 0x2);
		// The adapter keeps using the cursor, so it is not closed here.
		spinner.setAdapter(categorySpinnerAdapter);
	}
	
	private void showTableRowsHierarchy(SubscriberFormQuestion question, LinearLayout tableRowHierarchy)
	{
		renderTable(question, question.getRows(), tableRowHierarchy);
	}
	
	private void showPreselectedProductCategoryHierarchy(long productCategoryObjectId, LinearLayout categoryListView, SubscriberFormQuestion question, LinearLayout tableView)
	{
		categoryListView.removeAllViews();
		
		ProductCategory selectedCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(productCategoryObjectId);
		
		List<String> parentCategories = new ArrayList<String>();
		parentCategories.add(selectedCategory.name);
		ProductCategory category = selectedCategory;
		// Walks up the parents until parentCategoryId is 0 or less, inserting each at the front.
		// The list then runs from root to selected, e.g. ["Drinks", "Cola"] when "Cola" is
		// selected.
		while(category.parentCategoryId > 0)
		{
			category = OnSightDbRepository.getInstance().getProductCategoryByObjectId(category.parentCategoryId);
			parentCategories.add(0, category.name);
		}
		
		int iterator = 0;
		for(String categoryName : parentCategories)
		{
			LinearLayout productCategory = new LinearLayout(this);
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			clp.setMargins(10, 10, 10, 10);

			productCategory.setWeightSum(10);
			productCategory.setOrientation(LinearLayout.HORIZONTAL);
			productCategory.setLayoutParams(clp);
			
			TextView label = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			lp.setMargins(0, 0, 0, 0);
			label.setTypeface(null, Typeface.BOLD);
			// Only the first (root) entry is labelled as a category; every deeper level is
			// labelled as a subcategory.
			label.setText(getText(iterator == 0 ? R.string.CategoryLabel : R.string.SubcategoryLabel));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			label.setLayoutParams(lp);
			
			TextView name = new TextView(this);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			lp.setMargins(10, 0, 0, 0);
			name.setTypeface(null, Typeface.BOLD);
			name.setText(categoryName);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			name.setLayoutParams(lp);
			
			productCategory.addView(label);
			productCategory.addView(name);
			// The tag is the 1-based position in the list. The list was emptied above, so tags run
			// "1", "2", and so on.
			productCategory.setTag(String.valueOf(categoryListView.getChildCount()+1));
			
			categoryListView.addView(productCategory);
			iterator++;
		}
		
		List<Product> products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedCategory.objectId, AppSession.getInstance().subscriberId, question.inactiveProductsIncluded);
		
		// With an account form selected, the list is narrowed to products available to that
		// account.
		if (AppSession.getInstance().hasSelectedAccountForm()) {
			products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products, AppSession.getInstance().subscriberId, AppSession.getInstance().accountToFormId);
		}
		
		
		// A question type not listed here renders no product view.
		switch(question.questionType)
		{
		case "ProductTable":
			renderProductTable(question, products, tableView);
			break;
		case "ProductNumberBoxes":
			renderProductNumberBoxes(question, products, tableView);
			break;
		case "ProductDropDown":
			renderProductDropDown(question, products, tableView);
			break;
		case "ProductSelectList":
			renderProductSelectList(question, products, tableView);
			break;
		}
	}

	private void MoveToSelected(SubscriberFormQuestion question)
	{
		// Assumes the question layout's first child is a TextView. The focus request is posted so
		// it runs after the pending layout pass.
		final TextView firstChild = (TextView) question.layout.getChildAt(0);
		final NonFocusingScrollView scrollArea = (NonFocusingScrollView) findViewById(R.id.scrollArea);
		if(scrollArea == null) return;

		scrollArea.post(new Runnable() {
			@Override
			public void run() {
				scrollArea.requestChildFocus(firstChild, firstChild);
			}
		});


	}

	/**
	 * Binds the products to the question and wires the pager buttons. The question's position
	 * decides which slice is shown.
	 */
	private void renderProductTable(final SubscriberFormQuestion question, final List<Product> products, final LinearLayout tableView)
	{
		question.setProductCount(products.size());
		question.products = products;
		question.layout = tableView;
		LoadProductTableForProducts(question);


		setTablePagerLabels(question);

		// tableView layout: child 2 holds the products table (0) and the horizontal scroller with
		// the options table (1); child 3 is the pager bar.
		Button next = (Button) tableView.getChildAt(3).findViewById(R.id.loadNext);
		Button prev = (Button) tableView.getChildAt(3).findViewById(R.id.loadPrev);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click handler already runs on the UI thread, so this runs immediately,
				// before the save and reload. LoadProductTableForProducts dismisses the dialog at
				// its end.
				runOnUiThread(new Runnable() {

					public void run() {
						progressDialog.setMessage(getString(R.string.loading_table));
						progressDialog.setIndeterminate(true);
						progressDialog.show();
						MoveToSelected(question);
					}
				});


				// Save before moving the page position. The inputs on screen belong to the current
				// slice and are about to be cleared, so reversing this order would lose or misfile
				// the entered values.
				SaveCurrentScreen();
				question.incrementTablePosition();


				setTablePagerLabels(question);
				LoadProductTableForProducts(question);

				Button next = (Button) question.layout.getChildAt(3).findViewById(R.id.loadNext);
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				runOnUiThread(new Runnable() {

					public void run() {
						progressDialog.setMessage(getString(R.string.loading_table));
						progressDialog.setIndeterminate(true);
						progressDialog.show();
						MoveToSelected(question);
					}
				});

				SaveCurrentScreen();
				question.decrementTablePosition();


				setTablePagerLabels(question);
				LoadProductTableForProducts(question);


			}
		});
	}

	/**
	 * Rebuilds both tables for the current page: headers first, then one name row and one option
	 * row per product.
	 */
	private void LoadProductTableForProducts(SubscriberFormQuestion question)
	{
		List<Product> products = question.products;
		LinearLayout tableView = question.layout;
		HorizontalScrollView productOptionsContainer = (HorizontalScrollView) ((LinearLayout)tableView.getChildAt(2)).getChildAt(1);

		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		lp.setMargins(5, 5, 5, 5);

		TableRow.LayoutParams columnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		columnLayout.setMargins(5, 5, 5, 5);
		
		TableRow.LayoutParams productColumnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		productColumnLayout.setMargins(5, 5, 5, 5);

		TableLayout productsTable = (TableLayout) ((LinearLayout)tableView.getChildAt(2)).getChildAt(0);
		TableLayout productOptionsTable = (TableLayout) productOptionsContainer.getChildAt(0);
		// Records the total product count and the first id that addDynamicColumnsToRow will hand
		// out for this page. The ids for the page run upward from that value.
		productOptionsTable.setTag(R.id.numberOfProducts, (Integer) products.size());
		productOptionsTable.setTag(R.id.startDynamicId, (Integer) generatedId);
		
		// Both tables are cleared so that paging replaces rows rather than appending them.
		productOptionsTable.removeAllViews();
		productsTable.removeAllViews();

		//Add the Product column header
		TableRow row = new TableRow(this);
		TableLayout.LayoutParams trlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		trlp.setMargins(5, 5, 5, 5);
		row.setLayoutParams(trlp);
		row.setBackgroundColor(getResources().getColor(R.color.DarkGray));
		row.setPadding(2, 2, 2, 2);
		TextView column = new TextView(this);
		column.setTextColor(getResources().getColor(R.color.onSightBlue));
		column.setTypeface(null, Typeface.BOLD);
		column.setText(getString(R.string.Product));
		column.setGravity(Gravity.START);
		column.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		column.setLayoutParams(columnLayout);
		row.addView(column);
		productsTable.addView(row, lp);

		//Add the Multiple response Product column headers
		TableRow optionsRow = new TableRow(this);
		optionsRow.setLayoutParams(lp);
		optionsRow.setPadding(2, 2, 2, 2);
		optionsRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
		for (SubscriberFormQuestionOption opt : question.getOptions())
		{
			column = new TextView(this);
			column.setText(opt.name);
			column.setTag(opt);
			column.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			column.setLayoutParams(columnLayout);
			column.setGravity(Gravity.START);
			column.setTextColor(getResources().getColor(R.color.onSightBlue));
			column.setTypeface(null, Typeface.BOLD);
			column.setMinWidth(250);
			optionsRow.addView(column);
		}
		productOptionsTable.addView(optionsRow,lp);

		// In mode 2 every generated input is disabled.
		boolean enabled = (mode != 2);
		context.getResources();

		// Only the current page is built. subList includes the start and excludes the end, so
		// start 20 and end 40 renders products 21 to 40.
		for(Product product : question.products.subList(question.getCurrentTableStartPos(),question.getCurrentTableEndPos())) {

			TableRow mchoiceRow = new TableRow(this);

			TableRow.LayoutParams trowlp = new TableRow.LayoutParams(200);
			mchoiceRow.setLayoutParams(trowlp);
			mchoiceRow.setBackgroundColor(getResources().getColor(R.color.LightGrey));
			mchoiceRow.setPadding(2, 2, 2, 2);

			// The option row and the product-name row are added in the same pass. Row n of
			// productOptionsTable and row n of productsTable therefore describe the same product.
			productOptionsTable.addView(addDynamicColumnsToRow(question, productOptionsContainer, columnLayout, productColumnLayout, enabled, product, mchoiceRow), lp);


			//Add the Product name
			TableRow singleRow = new TableRow(this);
			singleRow.setGravity(Gravity.START);

			TableLayout.LayoutParams trlp5 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
			trlp5.setMargins(5, 5, 5, 5);
			row.setLayoutParams(trlp5);

			singleRow.setLayoutParams(lp);

			singleRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
			singleRow.setPadding(2, 2, 2, 2);

			LinearLayout productNameHolder = new LinearLayout((Context) this);
			productNameHolder.setLayoutParams(columnLayout);
			productNameHolder.setOrientation(LinearLayout.VERTICAL);
			productNameHolder.setGravity(Gravity.START);
			productNameHolder.setPadding(0, 0, 0, 0);

			TableRow.LayoutParams tableColumnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);

			TextView productName = new TextView(this);
			productName.setTextColor(getResources().getColor(R.color.onSightBlue));
			productName.setTypeface(null, Typeface.BOLD);
			productName.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			productName.setGravity(Gravity.CENTER_VERTICAL);
			productName.setText(product.name);
			productName.setLayoutParams(tableColumnLayout);
			productName.setWidth(dipToPx(600));
			productName.setTag(product);

			productNameHolder.addView(productName);

			singleRow.addView(productNameHolder);
			productsTable.addView(singleRow, lp);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});


	}

	private void setTablePagerLabels(SubscriberFormQuestion question) {
		
		// The start is shown 1-based and the end as the exclusive end index. With start 20, end 40
		// and 95 products, the labels read 21, 40, 95.
		String start = String.valueOf(question.getCurrentTableStartPos()+1);
		String endPosition = String.valueOf(question.getCurrentTableEndPos());
		String totalNumber = String.valueOf(question.getProductCount());

		LinearLayout table = question.layout;

		TextView currentStart = (TextView) table.getChildAt(3).findViewById(R.id.textViewStart);
		TextView currentEnd  = (TextView) table.getChildAt(3).findViewById(R.id.textViewEnd);
		TextView productCount  = (TextView) table.getChildAt(3).findViewById(R.id.textViewTotal);

		currentStart.setText(start);
		currentEnd.setText(endPosition);
		productCount.setText(totalNumber);

		
	}

	/**
	 * Adds one input per question option to the row, prefilled from any saved response. Each input
	 * consumes the next generatedId.
	 */
	private TableRow addDynamicColumnsToRow(SubscriberFormQuestion question, HorizontalScrollView productOptionsContainer, TableRow.LayoutParams columnLayout, TableRow.LayoutParams productColumnLayout,
			boolean enabled, Product product, TableRow mchoiceRow) {
		for (final SubscriberFormQuestionOption opt : question.getOptions()) {

			final SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
			response.formQuestionId = question.objectId;
			response.productId = product.objectId;
			response.formQuestionOptionId = opt.objectId;
			response.subscriberId = AppSession.getInstance().subscriberId;
			
			final SubscriberFormQuestionResponse savedResponse;
			String savedValue = "";

			// Looks for the first saved response matching subscriber, question, option, product
			// and rowId. rowId is not set on the new response, so it keeps whatever a fresh
			// response holds. If nothing matches, savedValue stays "" and savedResponse stays
			// null, which every branch below treats as "no saved value".
			Iterator it = getFormResponse().getFormQuestionResponses().iterator();
			SubscriberFormQuestionResponse tempResponse;
			boolean keepIterating = true;
			SubscriberFormQuestionResponse tempFoundResponse = null;
			while(it.hasNext() && keepIterating == true)
			{
				tempResponse = (SubscriberFormQuestionResponse) it.next();
				if(tempResponse.subscriberId == response.subscriberId
						&& tempResponse.formQuestionId == response.formQuestionId
						&& tempResponse.formQuestionOptionId == response.formQuestionOptionId
						&& tempResponse.productId == response.productId
						&& tempResponse.rowId == response.rowId)
				{
					savedValue = tempResponse.optionValue;
					keepIterating = false;
					tempFoundResponse = tempResponse;
				}
			}
			
			savedResponse = tempFoundResponse;

			switch (opt.questionOptionType) {
			case "Number": { //Type Number
				View column = new EditText(this);
				column.setFocusable(true);
				// The PlaceHolder takes generatedId before the post-increment on the next line, so
				// the tag's id always equals the view's id.
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);

				EditText et = (EditText) column;
				et.setText(savedValue);
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setTextColor(Color.BLACK);
				column.setLayoutParams(columnLayout);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				et.setInputType(InputType.TYPE_CLASS_NUMBER);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "DropDown"://String is the text value of the Spinner item
			{
				View column = new Spinner(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusable(true);
				column.setFocusableInTouchMode(true);
				column.setLayoutParams(columnLayout);
				column.setPadding(0, 0, 0, 0);
				
				String selectLabel = String.valueOf(this.getText(R.string.SelectOption));
				String rawValue = opt.value;
				// The prompt is prepended so it sits at index 0. For example, option value
				// "Red|Blue" gives [prompt, "Red", "Blue"]. An empty value gives "prompt|", and
				// split drops the trailing empty string, leaving only the prompt.
				String descriptor = selectLabel + "|" + rawValue;
				final String[] optionValues = descriptor.split("\\|");

				final Spinner spinner = (Spinner) column;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						TextView tv = null;
						// Re-applies 15sp to the displayed item each time the selection changes.
						if(parent.getChildCount() > 0)
						{
							tv = (TextView) parent.getChildAt(0);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
				
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.form_spinner_template, optionValues);
				spinner.setAdapter(spinnerArrayAdapter);

				if (savedResponse != null && !savedValue.equals("")) {

					// The saved value is the item text, not an index, so it is looked up by text
					// in the adapter.
					int savedPosition = spinnerArrayAdapter.getPosition(savedValue);
					spinner.setSelection(savedPosition);
					
				}

				column.setEnabled(enabled);
				mchoiceRow.addView(column);

				break;
			}
			case "Date": //Calendar
			{
				View column = new Button(this);
				column.setFocusable(true);
				// Date and Photo store their PlaceHolder under the placeHolderLocation key, not as
				// the plain tag. Code reading the inputs back has to check both places.
				column.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusableInTouchMode(true);
				final Button finalProductColumn = (Button) column;
				finalProductColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				finalProductColumn.setText(savedResponse != null && !savedValue.equals("") ? savedValue : getText(R.string.select_date));

				if (savedResponse != null && !savedValue.equals("")) {

					// The saved date text is also kept as a Calendar under selectedDateLocation,
					// next to the button label.
					Calendar cal = createCalendarWithDate(savedValue);
					column.setTag(R.id.selectedDateLocation, cal);
				}

				column.setLayoutParams(columnLayout);
				column.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View v) {
						DatePickerFragment picker = new DatePickerFragment();
						picker.show(getFragmentManager(), "datePicker", finalProductColumn, false);


					}
				});

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "Photo":
			{
				View column = new ImageButton(this);
				column.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, opt, product));

				if (savedResponse != null && !savedValue.equals(""))
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
					options.inInputShareable = true;

					// savedValue is a file name relative to AssetDestinationPath. If decoding
					// fails (null), the camera icon is shown instead. The thumbnail is forced to
					// 75x75 regardless of aspect ratio.
					String imagePath = AppConfiguration.getInstance().AssetDestinationPath + File.separator + savedValue;
					Bitmap bm = BitmapFactory.decodeFile(imagePath, options);

					if (bm != null)
					{
						Bitmap bitmapOrig = Bitmap.createScaledBitmap(bm, 75, 75, false);

						BitmapDrawable bmd = new BitmapDrawable(getResources(), bitmapOrig);
						((ImageButton) column).setImageDrawable(bmd);
					}
					else
					{
						((ImageButton) column).setImageResource(R.drawable.camera_icon);
					}

					// The saved file name is kept on the button even when the image could not be
					// decoded, so the stored value is not lost.
					column.setTag(R.id.photoUrl, savedValue);

				}
				else {

					((ImageButton) column).setImageResource(R.drawable.camera_icon);
				}
				column.setFocusable(true);

				column.setId(generatedId++);
				column.setLayoutParams(productColumnLayout);

				ImageButton ibutton = (ImageButton) column;
				ibutton.setMaxWidth(50);
				column.setMinimumHeight(50);
				ibutton.setMaxHeight(50);
				column.setMinimumHeight(50);

				// Captured so the click handler can record which photo button the chosen picture
				// belongs to.
				final int finalNextId = column.getId();
				column.setOnClickListener(new View.OnClickListener()
										  {

											  @Override
											  public void onClick(View arg0)
											  {
												  currentImageButtonId = finalNextId;
												  openPictureChooserIntent(1338);

											  }
										  }
				);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "TextArea":
			{
				View column = new EditText(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setFocusable(true);

				column.setId(generatedId++);
				EditText et = (EditText) column;
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setText(savedValue);
				et.setTextColor(Color.BLACK);
				column.setLayoutParams(columnLayout);
				et.setMaxLines(0);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				et.setInputType(InputType.TYPE_CLASS_TEXT);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;	
			}
			case "Text": {//type Text
				View column = new EditText(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusable(true);

				EditText et = (EditText) column;
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setText(savedValue);
				et.setTextColor(Color.BLACK);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				column.setLayoutParams(columnLayout);
				et.setInputType(InputType.TYPE_CLASS_TEXT);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}

			}
		}

		return (mchoiceRow);
	}
}
