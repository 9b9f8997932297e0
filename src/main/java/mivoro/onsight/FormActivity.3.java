package mivoro.onsight;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import mivoro.onsight.models.ImageRetrieve;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.services.AppConfiguration;

/**
 * Form screen that captures signatures in a dialog and checks required answers in the dynamically
 * built question layout.
 */
public class FormActivity extends BaseFragmentActivity {
	
	Dialog signatureDialog;
	public LinearLayout dynamicDrawLayout;
	
	Context context;
		
	
	/** Method to construct the signature dialog to be displayed */

	private void showSignatureDialog(String message) {
		// A new dialog is built on every call. The field keeps the latest one so saveSignature
		// reads the pad that was just shown.
		signatureDialog = new Dialog(this,R.style.CustomDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.signature_capture_layout, null, false);
		signatureDialog.setContentView(layout);  
		
		signatureDialog.setCancelable(true);
		signatureDialog.setCanceledOnTouchOutside(true);
		Button cancel = (Button)signatureDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				signatureDialog.dismiss();
			}
		});

		Button clear = (Button)signatureDialog.findViewById(R.id.clear);
		TextView textView2 = (TextView)signatureDialog.findViewById(R.id.textView2);
		textView2.setText(message);
		clear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				GestureOverlayView signaturePad = (GestureOverlayView)(signatureDialog.findViewById(R.id.signaturePad));
		        // Only the strokes are cleared. The dialog and its listeners stay as they are.
		        signaturePad.clear(false);
			}
		});
		
		Button getsign = (Button)signatureDialog.findViewById(R.id.getsign);
		getsign.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				// The image is saved before dismiss, while the pad's drawing is still in the
				// dialog.
				saveSignature();
				signatureDialog.dismiss();
			}
		});

		// Only layouts that include resizeMarker are stretched to fill the window. copyFrom keeps
		// the dialog's other window attributes.
		if (layout.findViewById(R.id.resizeMarker)!=null)
		{
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(signatureDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            signatureDialog.getWindow().setAttributes(params);
            signatureDialog.show();
		}
		else
			signatureDialog.show();
	}

	// Save signature as image to device memory and updates buttonwithimage with image file
	public void saveSignature() {
		String path = "";
		String filename = "";
		try {
			GestureOverlayView v = (GestureOverlayView)(signatureDialog.findViewById(R.id.signaturePad));
			Bitmap b = Utility.loadBitmapFromView(v);
			// The date and time alone could repeat within a second. The Math.random() suffix keeps
			// names apart, e.g. "<date>_<time>_0.4172...png".
			filename = Utility.getTodaysDate() + "_" + Utility.getCurrentTime() + "_"
					+ Math.random();
			path = AppConfiguration.getInstance().AssetDestinationPath
					+ File.separator + filename + ".png";
			File file = new File(path);
			// createNewFile returns false if the file exists. This is only logged, and the stream
			// below writes the file either way.
			boolean createfile = file.createNewFile();
			Log.d("Forms","Image file created successfully " + createfile);
			FileOutputStream os = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			Log.v("Gestures", e.getMessage());
			
		}
		
		// This assumes the draw layout's second child holds the sign button at index 0 and the
		// preview image at index 1. This is the same structure validateFormScreen reads for "Draw"
		// questions.
		LinearLayout dynamicLayout = (LinearLayout)dynamicDrawLayout.getChildAt(1);
		Button signButton = (Button)dynamicLayout.getChildAt(0);
		LinearLayout dynamicImageLayout = (LinearLayout)dynamicLayout;
		ImageView signImageView = (ImageView)dynamicImageLayout.getChildAt(1);
		signImageView.setVisibility(View.VISIBLE);
		
		// The preview is requested at 200 x 200 rather than the full pad size.
		int requiredWidth=200;
		int requiredHeight=200;
		ImageRetrieve imageRetrieve = new ImageRetrieve();
		Bitmap bitmap = imageRetrieve.decodeSampledBitmapFromfile(AppConfiguration.getInstance().AssetDestinationPath +File.separator+filename+".png", requiredWidth, requiredHeight, 0);
		// The tag is set even when the preview cannot be decoded, so validation still treats the
		// question as signed.
		signButton.setTag(R.id.drawUrl, path);
		// The preview is replaced only when decoding returned a bitmap.
		if (bitmap!=null)
		signImageView.setImageBitmap(bitmap);

	}

	/**
	 * Checks each required question on the screen against the widgets built for it and stops at
	 * the first one that fails, returning false. It returns true only when no check fails. Error
	 * hints are posted with runOnUiThread, so this can be called off the UI thread. Each
	 * question's container is child (position - 1) of detailsLayout, so position is 1-based, and
	 * the input widget is normally the container's child 1.
	 */
	private boolean validateFormScreen(SubscriberFormScreen formScreen,LinearLayout detailsLayout) {
		
		for (final SubscriberFormQuestion question : formScreen.getFormQuestions()) {
			
			// Product tables are not validated here.
			if (question.questionType.equals("ProductTable")) {
				continue;
			}
			
			if (question.questionType.equals("DropDown")&& question.required) {
				
				// If the position is beyond the children built, getChildAt returns null and the
				// question is not checked.
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					final Spinner dropDownQuestionTypeSpinner = (Spinner) questionContainer.getChildAt(1);
					
					// Index 0 of the spinner counts as "nothing chosen", so the first entry must
					// be a placeholder and never a real answer.
					if (dropDownQuestionTypeSpinner.getSelectedItemPosition()== 0) {

						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dropDownQuestionTypeSpinner.setFocusable(true);
								Toast.makeText(context, getString(R.string.ChooseOption),Toast.LENGTH_SHORT).show();
							}
							
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("MultipleAnswer") && question.required) {
				continue;
			}
			
			else if (question.questionType.equals("Text") && question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final TextView singleLineQuestionTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					if (singleLineQuestionTypeTextView.getText().toString().equals("")) {
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								singleLineQuestionTypeTextView.setFocusable(true);
								singleLineQuestionTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("TextArea")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final TextView multiLineQuestionTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					if (multiLineQuestionTypeTextView.getText().toString().equals("") ) {
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								multiLineQuestionTypeTextView.setFocusable(true);
								multiLineQuestionTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}

			
			else if (question.questionType.equals("Date")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final Button questionTypeDateButton = (Button)(questionContainer.getChildAt(1));
					
					// A date counts as entered only once the button carries the
					// selectedDateLocation tag. The button's text is not consulted.
					if(questionTypeDateButton.getTag(R.id.selectedDateLocation)==null)
					{
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								questionTypeDateButton.setFocusable(true);
								questionTypeDateButton.setError(getString(R.string.errorChooseValidDate));
							}
						});
						
						return false;
					}
				}
			}
			

			else if (question.questionType.equals("Number")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					final TextView numberTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					if (numberTypeTextView.getText().toString().equals("")) {

						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								numberTypeTextView.setFocusable(true);
								numberTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("NumberBoxes")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					int counter = 0;
					int validData = 0;
					
					LinearLayout numberLayout = (LinearLayout) questionContainer.getChildAt(1);
					LinearLayout numberLayoutInner = (LinearLayout) numberLayout.getChildAt(1);
					// view id of the first number box
					counter = Integer.parseInt(numberLayoutInner.getTag().toString());
					
					// Go through each question option
					for (final SubscriberFormQuestionOption option : question.getOptions()) {
					
						final EditText numberLayoutEditTextView = (EditText) questionContainer.findViewById(counter);
						numberLayoutEditTextView.setTextColor(Color.BLACK);
						
						if (numberLayoutEditTextView.getText().toString().equals("")) {
							
							// A final copy of the count at this moment, so only the first empty
							// box takes focus while every empty box gets an error.
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										numberLayoutEditTextView.setFocusable(true);
									}
									numberLayoutEditTextView.setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						counter++;
					}
					
					// The question fails only after every empty box has been marked, so all of
					// them show errors together.
					if(validData > 0) {
						return false;
					}
				}
			}

			else if (question.questionType.equals("ProductNumberBoxes")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				LinearLayout outerProductTableLayout = (LinearLayout) questionContainer.getChildAt(2);
				LinearLayout innerProductTableLayout = (LinearLayout) outerProductTableLayout.getChildAt(1);
				// Only the first option's type decides which widget every product cell is cast to,
				// so all cells of this question must be the same kind.
				SubscriberFormQuestionOption option = question.getOptions().get(0);
				
				// The table has one cell per selected product, with consecutive ids starting at
				// startDynamicId. For example, 3 products starting at 500 give cells 500, 501 and
				// 502.
				int counter = Integer.parseInt(innerProductTableLayout.getTag(R.id.numberOfProducts).toString()); // indicates number of columns
				int editTextViewId = Integer.parseInt(innerProductTableLayout.getTag(R.id.startDynamicId).toString());
				int validData = 0;
				
				// Since we have to iterate on numbers so we have one number type question but multiple answers against for column based on products selected 
				for (int i = 0; i < counter; i++) {
					
					final View finalProductColumn2 = innerProductTableLayout.findViewById(editTextViewId);
					
					int questionOptionType = -1;
					
					// An option type not listed here leaves -1, which matches no case below, so
					// that cell is not checked.
					switch (option.questionOptionType) {
					case "Text":
						questionOptionType = 0;
						break;
					case "Date":
						questionOptionType = 2;
						break;
					case "DropDown":
						questionOptionType = 3;
						break;
					case "Number":
						questionOptionType = 1;
						break;
					case "Photo":
						questionOptionType = 4;
						break;
					case "TextArea":
						questionOptionType = 5;
						break;
					}
					
					switch (questionOptionType) {
					
					case 0: // Text
						
						EditText productTextColumn = (EditText)finalProductColumn2;
						
						if(productTextColumn.getText().toString().equals("")) {
							
							productTextColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									/*
									 * If more than one errors are there then only one time should set focus on first question
									 */
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						break;
					case 1: // Number
						
						EditText productNumberColumn = (EditText)finalProductColumn2;
						
						if(productNumberColumn.getText().toString().equals("")) {
							productNumberColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							validData++;
						}
						
						break;
					case 2: // Date
						
						if(finalProductColumn2.getTag(R.id.selectedDateLocation)!=null) {
							Calendar selectedDate = (Calendar) finalProductColumn2.getTag(R.id.selectedDateLocation);
							
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
							@SuppressWarnings("unused")
							String date = simpleDateFormat.format(selectedDate.getTime()).toString();
						}
						else {
							
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((Button)finalProductColumn2).setError(getString(R.string.errorChooseValidDate));
								}
							});
							validData++;
						}
						
						break;
					case 3: // DropDown
						
						Spinner productDropDownColumn = (Spinner)finalProductColumn2;
						
						if(productDropDownColumn.getSelectedItemPosition() == 0) {
							
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									Toast.makeText(context,getString(R.string.ChooseOption), Toast.LENGTH_SHORT).show();
								}
							});
							validData++;
						}
						
						break;
					case 4: // PhotoCapture
					{
						if (finalProductColumn2.getTag(R.id.photoUrl) != null) {
							String imageName = finalProductColumn2.getTag(R.id.photoUrl).toString();
						}
						
						break;
					}
					
					case 5: // Long Text
						
						EditText productTextAreaColumn = (EditText)finalProductColumn2;
						
						if(productTextAreaColumn.getText().toString().equals("")) {
							productTextAreaColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							((Activity) FormActivity.this).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						break;
					}
					
					// The id advances for every column, including unchecked ones, so it stays in
					// step with the product index.
					editTextViewId++;
				}
				
			}
			
			else if (question.questionType.equals("ProductDropDown")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {

					// The product spinner sits in the container's third child, not in child 1 like
					// the other question types.
					LinearLayout productSpinnerOuterLayout = (LinearLayout)questionContainer.getChildAt(2);
					final Spinner productSpinner = (Spinner)productSpinnerOuterLayout.getChildAt(1);
					
					if(productSpinner.getSelectedItemPosition() == 0) {
						
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								productSpinner.setFocusable(true);
								Toast.makeText(context,getString(R.string.ChooseOption), Toast.LENGTH_SHORT).show();
							}
						});
						
						return false;
					}
					
				}
				
			}
			
			else if (question.questionType.equals("ProductSelectList")&& question.required) {
				continue;
			}
			
			else if (question.questionType.equals("Draw")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (question.required&&questionContainer!=null)
				{						
					LinearLayout drawLayout = (LinearLayout)questionContainer.getChildAt(1);
					
					final Button drawButton = (Button)drawLayout.getChildAt(0);
					
					// The question passes once saveSignature has stored a path in the button's
					// drawUrl tag.
					if (drawButton.getTag(R.id.drawUrl)==null)
					{
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								drawButton.setFocusable(true);
								drawButton.setError(getString(R.string.errorPleaseSign));
							}
						});
						
						return false;						
					}

				}
			}
			
			else if (question.questionType.equals("Photo")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (question.required&&questionContainer!=null)
				{						
					final Button photoButton = (Button)(questionContainer.getChildAt(1));
					
					// The question passes once a photoUrl tag has been stored on the button.
					if (photoButton.getTag(R.id.photoUrl)==null)
					{
						((Activity) FormActivity.this).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								photoButton.setFocusable(true);
								photoButton.setError(getString(R.string.errorPleaseChooseImage));
							}
						});
						
						return false;
					}

				}
			}
			
			else if (question.questionType.equals("Table")) {
				continue;
			}
		}
		
		return true;
	}
}
