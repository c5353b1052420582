/*
 * Builds the rows of a payment confirmation list: one station header, then optional payment and
 * bonus rows. The constructor and the three setters only store fields, and each setter then calls
 * notifyDataSetChanged so the list asks getCount and getView again. getCount works out the row
 * layout from payAvailable, the items array and the bonus string. getView maps each position back
 * to a row type by checking, in this order, the header, the two bonus rows at the end, the payment
 * divider, and finally the item rows, whose JSON entry sits at position minus two. Logos come from
 * the application's bitmap cache or are queued for loading on its executor.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

/**
 * Row views are built fresh in every getView call, so all row state comes from the fields below
 * and the item JSON, never from a view passed in by the list.
 */
public class ConfirmAdapter extends BaseAdapter {

    private Context context;
    /**
     * Chooses the header layout: "big", "middle", and any other value gives the small header,
     * which also styles its title labels.
     */
    private String mode;
    private String stationName;
    private String address;
    private String logoUrl;
    private String fillerValue;
    private String fuelValue;
    /**
     * Unlike the other header values this is a Spanned, so styled text reaches the liters view
     * unchanged.
     */
    private Spanned litersValue;
    private String priceValue;
    /**
     * Payment options, each a JSON object read for "id", "name", "logo", "liters", "available" and
     * "connected"; entry i is shown at position i + 2.
     */
    private JSONArray items;
    /**
     * Gates both the payment section and the bonus section in getCount, and toggles the no-pay
     * notice in every header layout.
     */
    private Boolean payAvailable;
    /**
     * Compared with each item's "id"; the matching row is drawn highlighted with its switch on.
     */
    private String selectedId;
    /**
     * Shown as text in the bonus row; when it is empty, "0" or "0.00", the two bonus rows are left
     * out.
     */
    private String bonus;
    /**
     * Switch state of the bonus row only; it has no effect on the row count.
     */
    private Boolean bonusOn;

    /**
     * mode, bonus, items, logoUrl and payAvailable are dereferenced without null checks in getCount
     * and getView, so none of them may be null.
     */
    public ConfirmAdapter(Context c, String mode, String stationName, String address, String logoUrl, String fillerValue, String fuelValue, Spanned litersValue, String priceValue, Boolean payAvailable, JSONArray items, String selectedId, String bonus, Boolean bonusOn){
        context = c;
        this.mode = mode;
        this.stationName = stationName;
        this.address = address;
        this.logoUrl = logoUrl;
        this.fillerValue = fillerValue;
        this.fuelValue = fuelValue;
        this.litersValue = litersValue;
        this.priceValue = priceValue;
        this.items = items;
        this.payAvailable = payAvailable;
        this.selectedId = selectedId;
        this.bonus = bonus;
        this.bonusOn = bonusOn;
    }

    /**
     * Changing bonus between a zero value and a non-zero one adds or removes the last two rows, so
     * the whole list is refreshed.
     */
    public void setBonus(String value, Boolean selected){
        bonus = value;
        bonusOn = selected;
        ConfirmAdapter.this.notifyDataSetChanged();
    }

    /**
     * Works like setBonus but also moves the highlighted payment row to orderId, all in one
     * refresh.
     */
    public void setSelectedBonus(String orderId, String value, Boolean selected){
        selectedId = orderId;
        bonus = value;
        bonusOn = selected;
        ConfirmAdapter.this.notifyDataSetChanged();
    }

    /**
     * This replaces everything except the header fields and payAvailable, which stay as given to
     * the constructor. A new item array or bonus can change the row count, so the list has to
     * re-read getCount.
     */
    public void setData(String mode, JSONArray data, String selectedId, String bonus, Boolean bonusOn){
        this.mode = mode;
        items = data;
        this.selectedId = selectedId;
        this.bonus = bonus;
        this.bonusOn = bonusOn;
        ConfirmAdapter.this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Position 0 is always the station header. When payAvailable is true, two optional parts
        // follow. If items is non-empty, a payment divider sits at position 1 and one row per item
        // follows from position 2. If bonus is non-zero, a bonus divider and a bonus switch come
        // last. Example: 3 items and bonus "150" give 1 + (3 + 1) + 2 = 7 rows, with the bonus
        // rows at positions 5 and 6.
        int itemsCount = 1;
        // When payAvailable is false the list is the header alone, and that header shows the no-pay
        // notice instead.
        if (payAvailable){
            if (items.length() > 0){
                itemsCount = itemsCount + items.length() + 1;
            }
            // getView repeats this same three-way test on bonus, and the two must stay identical,
            // or getView would place bonus rows at positions getCount did not count.
            if (bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00")){
                itemsCount = itemsCount + 2;
            }
        }
        return itemsCount;
    }

    /**
     * getItem and getItemId carry no data; rows are identified only by their position in getView.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the passed-in view is ignored, so a row never
        // keeps state from another position. Because inflate gets a null parent, the layout's root
        // layout parameters are not resolved against the list.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The regular weight is used for labels and notices, and the Black weight for the header
        // values and the station name.
        Typeface gpTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface gpbTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");
        final View itemView;
        // Position 0 is always a header; mode only picks which of three layouts it uses.
        if (mode.equals("big") && position == 0){
            itemView = inflater.inflate(R.layout.list_confirm_info_big, null);
            TextView stationView = itemView.findViewById(R.id.confirmStationView);
            TextView addressView = itemView.findViewById(R.id.confirmAddressView);
            ImageView stationLogoView = itemView.findViewById(R.id.stationLogoView);
            TextView fillerValueView = itemView.findViewById(R.id.confirmFillerValue);
            TextView fuelValueView = itemView.findViewById(R.id.confirmFuelValue);
            TextView litersValueView = itemView.findViewById(R.id.confirmLitersValue);
            TextView priceValueView = itemView.findViewById(R.id.confirmPriceValue);
            TextView nopayView = itemView.findViewById(R.id.nopayAvailableView);
            nopayView.setTypeface(gpTypeface);
            // With payAvailable false, getCount returns 1, so this header is the whole list and
            // the notice is the only row that tells the user payment is unavailable.
            if (payAvailable){
                nopayView.setVisibility(View.GONE);
            } else {
                nopayView.setVisibility(View.VISIBLE);
            }
            stationView.setTypeface(gpbTypeface);
            addressView.setTypeface(gpTypeface);
            fillerValueView.setTypeface(gpbTypeface);
            fuelValueView.setTypeface(gpbTypeface);
            litersValueView.setTypeface(gpbTypeface);
            priceValueView.setTypeface(gpbTypeface);
            stationView.setText(stationName);
            addressView.setText(address);
            fillerValueView.setText(fillerValue);
            fuelValueView.setText(fuelValue);
            litersValueView.setText(litersValue);
            priceValueView.setText(priceValue);
            // An empty logoUrl hides the logo. Otherwise a cached bitmap is used only if it has a
            // positive width and height. Anything else, including a cache miss, hands an
            // ImageLoader for this view and URL to the application's executor, so the row is
            // returned before the image arrives.
            if (logoUrl.length() > 0) {
                stationLogoView.setVisibility(View.VISIBLE);
                Bitmap bitmapImg = ((Meldetro) context.getApplicationContext()).bitmapCache.get(logoUrl);
                if (bitmapImg != null && bitmapImg.getWidth() > 0 && bitmapImg.getHeight() > 0){
                    stationLogoView.setImageBitmap(bitmapImg);
                } else {
                    ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, stationLogoView, logoUrl));
                }
            } else {
                stationLogoView.setVisibility(View.GONE);
            }
        } else if (mode.equals("middle") && position == 0) {
            itemView = inflater.inflate(R.layout.list_confirm_info_middle, null);
            TextView stationView = itemView.findViewById(R.id.confirmStationView);
            TextView addressView = itemView.findViewById(R.id.confirmAddressView);
            ImageView stationLogoView = itemView.findViewById(R.id.stationLogoView);
            TextView fillerValueView = itemView.findViewById(R.id.confirmFillerValue);
            TextView fuelValueView = itemView.findViewById(R.id.confirmFuelValue);
            TextView litersValueView = itemView.findViewById(R.id.confirmLitersValue);
            TextView priceValueView = itemView.findViewById(R.id.confirmPriceValue);
            TextView nopayView = itemView.findViewById(R.id.nopayAvailableView);
            nopayView.setTypeface(gpTypeface);
            if (payAvailable){
                nopayView.setVisibility(View.GONE);
            } else {
                nopayView.setVisibility(View.VISIBLE);
            }
            stationView.setTypeface(gpbTypeface);
            addressView.setTypeface(gpTypeface);
            fillerValueView.setTypeface(gpbTypeface);
            fuelValueView.setTypeface(gpbTypeface);
            litersValueView.setTypeface(gpbTypeface);
            priceValueView.setTypeface(gpbTypeface);
            stationView.setText(stationName);
            addressView.setText(address);
            fillerValueView.setText(fillerValue);
            fuelValueView.setText(fuelValue);
            litersValueView.setText(litersValue);
            priceValueView.setText(priceValue);
            if (logoUrl.length() > 0) {
                stationLogoView.setVisibility(View.VISIBLE);
                Bitmap bitmapImg = ((Meldetro) context.getApplicationContext()).bitmapCache.get(logoUrl);
                if (bitmapImg != null && bitmapImg.getWidth() > 0 && bitmapImg.getHeight() > 0){
                    stationLogoView.setImageBitmap(bitmapImg);
                } else {
                    ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, stationLogoView, logoUrl));
                }
            } else {
                stationLogoView.setVisibility(View.GONE);
            }
        } else if (position == 0){
            itemView = inflater.inflate(R.layout.list_confirm_info_small, null);
            TextView stationViewS = itemView.findViewById(R.id.confirmStationView);
            TextView addressViewS = itemView.findViewById(R.id.confirmAddressView);
            ImageView stationLogoViewS = itemView.findViewById(R.id.stationLogoView);
            TextView fillerTitleViewS = itemView.findViewById(R.id.confirmFillerTitle);
            TextView fillerValueViewS = itemView.findViewById(R.id.confirmFillerValue);
            TextView fuelTitleViewS = itemView.findViewById(R.id.confirmFuelTitle);
            TextView fuelValueViewS = itemView.findViewById(R.id.confirmFuelValue);
            TextView litersTitleViewS = itemView.findViewById(R.id.confirmLitersTitle);
            TextView litersValueViewS = itemView.findViewById(R.id.confirmLitersValue);
            TextView priceTitleViewS = itemView.findViewById(R.id.confirmPriceTitle);
            TextView priceValueViewS = itemView.findViewById(R.id.confirmPriceValue);
            TextView nopayView = itemView.findViewById(R.id.nopayAvailableView);
            nopayView.setTypeface(gpTypeface);
            if (payAvailable){
                nopayView.setVisibility(View.GONE);
            } else {
                nopayView.setVisibility(View.VISIBLE);
            }
            stationViewS.setTypeface(gpbTypeface);
            addressViewS.setTypeface(gpTypeface);
            fillerTitleViewS.setTypeface(gpTypeface);
            fillerValueViewS.setTypeface(gpbTypeface);
            fuelTitleViewS.setTypeface(gpTypeface);
            fuelValueViewS.setTypeface(gpbTypeface);
            litersTitleViewS.setTypeface(gpTypeface);
            litersValueViewS.setTypeface(gpbTypeface);
            priceTitleViewS.setTypeface(gpTypeface);
            priceValueViewS.setTypeface(gpbTypeface);
            stationViewS.setText(stationName);
            addressViewS.setText(address);
            fillerValueViewS.setText(fillerValue);
            fuelValueViewS.setText(fuelValue);
            litersValueViewS.setText(litersValue);
            priceValueViewS.setText(priceValue);
            if (logoUrl.length() > 0) {
                stationLogoViewS.setVisibility(View.VISIBLE);
                Bitmap bitmapImg = ((Meldetro) context.getApplicationContext()).bitmapCache.get(logoUrl);
                if (bitmapImg != null && bitmapImg.getWidth() > 0 && bitmapImg.getHeight() > 0){
                    stationLogoViewS.setImageBitmap(bitmapImg);
                } else {
                    ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, stationLogoViewS, logoUrl));
                }
            } else {
                stationLogoViewS.setVisibility(View.GONE);
            }
        } else if (bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00") && position == getCount() - 2) {
            itemView = inflater.inflate(R.layout.list_confirm_divisor, null);
            TextView titleDivisorView = itemView.findViewById(R.id.titleDivisorView);
            titleDivisorView.setTypeface(gpTypeface);
            titleDivisorView.setText(R.string.confirm_bonus);
        } else if (bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00") && position == getCount() - 1) {
            // The bonus switch reuses the item layout with the logo and availability views hidden.
            // The title value shows the bonus text, and the switch image follows bonusOn, not
            // selectedId.
            itemView = inflater.inflate(R.layout.list_confirm_item, null);
            ImageView selectionImageView = itemView.findViewById(R.id.confirmSelectionView);
            ImageView logoImageView = itemView.findViewById(R.id.confirmLogoView);
            TextView titleView = itemView.findViewById(R.id.confirmTitleView);
            TextView titleValueView = itemView.findViewById(R.id.confirmTitleValueView);
            TextView availableView = itemView.findViewById(R.id.confirmAvailableView);
            TextView availableValueView = itemView.findViewById(R.id.confirmAvailableValueView);
            titleView.setTypeface(gpTypeface);
            titleValueView.setTypeface(gpTypeface);
            titleValueView.setVisibility(View.VISIBLE);
            logoImageView.setVisibility(View.GONE);
            availableView.setVisibility(View.GONE);
            availableValueView.setVisibility(View.GONE);
            if (bonusOn){
                selectionImageView.setImageResource(R.drawable.switch_on);
            } else {
                selectionImageView.setImageResource(R.drawable.switch_off);
            }
            // getColor with a theme argument exists from API 23, and older devices use the
            // single-argument form; the same split recurs for every colour below.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.colorWhite, null));
                titleView.setTextColor(context.getResources().getColor(R.color.colorBlack, null));
            } else {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                titleView.setTextColor(context.getResources().getColor(R.color.colorBlack));
            }
            titleView.setText(context.getString(R.string.confirm_use));
            titleValueView.setText(bonus);
        } else if (position == 1) {
            itemView = inflater.inflate(R.layout.list_confirm_divisor, null);
            TextView titleDivisorView = itemView.findViewById(R.id.titleDivisorView);
            titleDivisorView.setTypeface(gpTypeface);
            titleDivisorView.setText(R.string.confirm_payment);
        } else {
            // Any remaining position is a payment item. Example: with 3 items and a bonus,
            // positions 2 to 4 land here and read entries 0 to 2, while positions 5 and 6 were
            // taken by the bonus branches. Each entry must be a JSON object, since the result of
            // optJSONObject is dereferenced directly.
            itemView = inflater.inflate(R.layout.list_confirm_item, null);
            ImageView selectionImageView = itemView.findViewById(R.id.confirmSelectionView);
            ImageView logoImageView = itemView.findViewById(R.id.confirmLogoView);
            TextView titleView = itemView.findViewById(R.id.confirmTitleView);
            TextView titleValueView = itemView.findViewById(R.id.confirmTitleValueView);
            TextView availableView = itemView.findViewById(R.id.confirmAvailableView);
            TextView availableValueView = itemView.findViewById(R.id.confirmAvailableValueView);
            titleView.setTypeface(gpTypeface);
            availableView.setTypeface(gpTypeface);
            availableValueView.setTypeface(gpTypeface);
            titleValueView.setVisibility(View.GONE);
            // Missing keys read as empty strings, which the branches below treat as absent.
            String id = (items.optJSONObject(position -2)).optString("id", "");
            String logo = (items.optJSONObject(position -2)).optString("logo", "");
            String liters = (items.optJSONObject(position -2)).optString("liters", "");
            String available = (items.optJSONObject(position -2)).optString("available", "");
            String connected = (items.optJSONObject(position -2)).optString("connected", "");
            // An item without "id" reads as "", so it is highlighted only when selectedId is also
            // empty.
            if (id.equals(selectedId)){
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBlue, null));
                    titleView.setTextColor(context.getResources().getColor(R.color.colorWhite, null));
                    availableView.setTextColor(context.getResources().getColor(R.color.colorWhite, null));
                } else {
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBlue));
                    titleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    availableView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                }
                selectionImageView.setImageResource(R.drawable.switch_on);
            } else {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorWhite, null));
                    titleView.setTextColor(context.getResources().getColor(R.color.colorBlack, null));
                    availableView.setTextColor(context.getResources().getColor(R.color.colorGrey, null));
                } else {
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                    titleView.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    availableView.setTextColor(context.getResources().getColor(R.color.colorGrey));
                }
                selectionImageView.setImageResource(R.drawable.switch_off);
            }
            titleView.setText((items.optJSONObject(position -2)).optString("name", ""));
            // This one logo name maps to a bundled drawable. Any other non-empty logo is used as
            // the cache key and the URL for the image loader, with adjustViewBounds on so the view
            // keeps the loaded image's aspect ratio.
            if (logo.equals("icon_androidpay.png")){
                logoImageView.setVisibility(View.VISIBLE);
                logoImageView.setAdjustViewBounds(false);
                logoImageView.setImageResource(R.drawable.icon_androidpay);
            } else {
                if (logo.length() > 0) {
                    logoImageView.setVisibility(View.VISIBLE);
                    logoImageView.setAdjustViewBounds(true);
                    Bitmap bitmapImg = ((Meldetro) context.getApplicationContext()).bitmapCache.get(logo);
                    if (bitmapImg != null && bitmapImg.getWidth() > 0 && bitmapImg.getHeight() > 0){
                        logoImageView.setImageBitmap(bitmapImg);
                    } else {
                        ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, logoImageView, logo));
                    }
                } else {
                    // An empty name hides the logo before charAt(0) is reached, because charAt(0)
                    // would throw on an empty string.
                    if ((items.optJSONObject(position -2)).optString("name", "").length() > 0){
                        // card system is picked by the first digit of the card name
                        switch (String.valueOf((items.optJSONObject(position -2)).optString("name", "").charAt(0))){
                            case "2":
                                logoImageView.setVisibility(View.VISIBLE);
                                logoImageView.setAdjustViewBounds(false);
                                logoImageView.setImageResource(R.drawable.icon_mir);
                                break;
                            case "3":
                                logoImageView.setVisibility(View.VISIBLE);
                                logoImageView.setAdjustViewBounds(false);
                                logoImageView.setImageResource(R.drawable.icon_amex);
                                break;
                            case "4":
                                logoImageView.setVisibility(View.VISIBLE);
                                logoImageView.setAdjustViewBounds(false);
                                logoImageView.setImageResource(R.drawable.icon_visa);
                                break;
                            case "5":
                                logoImageView.setVisibility(View.VISIBLE);
                                logoImageView.setAdjustViewBounds(false);
                                logoImageView.setImageResource(R.drawable.icon_mc);
                                break;
                            case "6":
                                logoImageView.setVisibility(View.VISIBLE);
                                logoImageView.setAdjustViewBounds(false);
                                logoImageView.setImageResource(R.drawable.icon_union);
                                break;
                            // Any other first character, such as a letter or "7", shows no logo; a
                            // name starting with "4" shows icon_visa.
                            default:
                                logoImageView.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        logoImageView.setVisibility(View.GONE);
                    }
                }
            }
            // Only one availability line is shown, chosen in the order connected, liters,
            // available. Example: an entry with liters "40" and available "1000" shows the liters
            // label and "40", and a non-empty "connected" would override both.
            if (connected.length() > 0){
                availableView.setVisibility(View.VISIBLE);
                availableValueView.setVisibility(View.VISIBLE);
                availableView.setText(R.string.confirm_available);
                // connected is parsed as HTML. The flags argument of Html.fromHtml exists from API
                // 24, and older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    availableValueView.setText(Html.fromHtml(connected, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    availableValueView.setText(Html.fromHtml(connected));
                }
            } else if (liters.length() > 0){
                availableView.setVisibility(View.VISIBLE);
                availableValueView.setVisibility(View.VISIBLE);
                availableView.setText(R.string.confirm_available_liters);
                availableValueView.setText(liters);
            } else if (available.length() > 0){
                availableView.setVisibility(View.VISIBLE);
                availableValueView.setVisibility(View.VISIBLE);
                availableView.setText(R.string.confirm_available_value);
                availableValueView.setText(available);
            } else {
                availableView.setVisibility(View.GONE);
                availableValueView.setVisibility(View.GONE);
            }
        }
        return itemView;
    }
}
