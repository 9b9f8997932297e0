/*
 * A list adapter over a ProductCustomField list that is not copied. getView reuses rows through a
 * ViewHolder kept in the row's tag, and sets name, value, weight and colour on every bind. The
 * list field is public, so callers may change it but must then call notifyDataSetChanged.
 */
package mivoro.onsight;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.ProductCustomField;

/**
 * Binds one row per product custom field, showing its name and value; fields marked shouldBold
 * are shown in bold.
 */
public class ProductCustomFieldAdapter extends BaseAdapter {

    private Context context;
    public List<ProductCustomField> customFieldList;

    public ProductCustomFieldAdapter(Context context, List<ProductCustomField> customFieldList) {
        this.context = context;
        this.customFieldList = customFieldList;
    }

    @Override
    public int getCount() {
        return customFieldList.size();
    }

    @Override
    public Object getItem(int position) {
        return customFieldList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids cannot tell rows apart, and hasStableIds keeps BaseAdapter's
        // false.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent drops the layout parameters of the template's root; the
            // list gives the row default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.account_custom_field_template, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.customFieldName);
            viewHolder.value = (TextView) convertView.findViewById(R.id.customFieldValue);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        ProductCustomField customField = customFieldList.get(position);
        viewHolder.name.setText(customField.name);
        viewHolder.value.setText(customField.value);

        // Typeface and colour are set on every bind, not only when the row is created, because a
        // recycled row may still carry the bold style of another field.
        int style = customField.shouldBold ? Typeface.BOLD : Typeface.NORMAL;
        viewHolder.name.setTypeface(null, style);
        viewHolder.value.setTypeface(null, style);
        viewHolder.name.setTextColor(context.getResources().getColor(R.color.onsightBlack));
        viewHolder.value.setTextColor(context.getResources().getColor(R.color.onsightBlack));

        return convertView;
    }

    static class ViewHolder {
        public TextView name;
        public TextView value;
    }
}
