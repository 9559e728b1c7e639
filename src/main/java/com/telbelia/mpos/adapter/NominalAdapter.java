/*
 * Lists money amounts in an ArrayAdapter, each row showing the amount at the currency's scale next
 * to a remove button. Tapping the amount or the button passes that row's BigDecimal to
 * NominalListener, and the adapter itself never changes the list.
 */
package com.telbelia.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import securetrading.mpos.trust.R;

public class NominalAdapter extends ArrayAdapter<BigDecimal> {

    private final NominalListener listener;
    private final LayoutInflater inflater;
    /**
     * Number of decimal places for the currency, taken once from its denomination set and used
     * both to round and to format.
     */
    private final int scale;

    public NominalAdapter(Context context, int resource, List<BigDecimal> objects, NominalListener listener, XPayCurrency currency) {
        super(context, resource, objects);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        CurrencyDenominations denominations = CurrencyDenominations.getInstance();
        this.scale = denominations.createDenominationSet(currency).getScale();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        // Rows without a holder tag are inflated fresh, so a convertView from elsewhere is never
        // cast blindly.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.nominal_list_item, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final BigDecimal value = getItem(position);
        // Rounds half up to the currency scale before display; with scale 2, 12.345 becomes 12.35
        // and 5 becomes 5.00.
        BigDecimal formattedValue = value.setScale(scale, RoundingMode.HALF_UP);
        vh.textValue.setText(DisplayFormatter.formatAmountWithDigits(formattedValue, scale));
        // Both listeners capture the row's value rather than its position and are replaced on each
        // call, so a recycled row reports the amount it now shows.
        vh.textValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onValueClick(value);
            }
        });
        vh.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRemove(value);
            }
        });
        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.text_value)
        TextView textValue;
        @BindView(R.id.remove)
        ImageButton removeBtn;

        private ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public interface NominalListener {
        void onValueClick(BigDecimal value);

        void onRemove(BigDecimal value);
    }
}
