/*
 * Binds a list of subscriber account custom fields to list rows, each showing the field's name and
 * value in black text; rows are inflated once and then reused through a ViewHolder kept in the
 * row's tag.
 */
package mivoro.onsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.SubscriberAccountCustomField;

public class AccountCustomFieldAdapter extends BaseAdapter{

    private Context context;
    public List<SubscriberAccountCustomField> customFieldList;

    public AccountCustomFieldAdapter(Context context, List<SubscriberAccountCustomField> customFieldList){
        this.context = context;
        this.customFieldList = customFieldList;
    }

    @Override
    public int getCount() {
        // The list must not be null: the count is taken straight from it.
        return customFieldList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and has its two text views cached; a recycled row already
        // carries its holder in its tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.account_custom_field_template, null);

            viewHolder = new ViewHolder();

            viewHolder.contactName = (TextView)convertView.findViewById(R.id.customFieldName);
            viewHolder.contactEmail = (TextView)convertView.findViewById(R.id.customFieldValue);

            convertView.setTag(viewHolder);
        }

        // Read back from the tag in both cases, so a new row and a recycled row are filled the
        // same way.
        viewHolder = (ViewHolder)convertView.getTag();

        SubscriberAccountCustomField customF = this.customFieldList.get(position);

        viewHolder.contactName.setText(customF.name);
        viewHolder.contactEmail.setText(customF.value);

        // The colour is set on every bind, so a recycled row always ends up with black text.
        viewHolder.contactName.setTextColor(context.getResources().getColor(R.color.onsightBlack));
        viewHolder.contactEmail.setTextColor(context.getResources().getColor(R.color.onsightBlack));

        return convertView;
    }

    /**
     * Caches the name and value text views under the fields contactName and contactEmail.
     */
    static class ViewHolder{
        public TextView contactName;
        public TextView contactEmail;
    }
}
