/*
 * Turns component descriptions into one vertical LinearLayout of card views. The description can
 * be a bare JSON array, a JSON object mapped to CardsEntity, or a ready list. Every public builder
 * reduces its input to a list of ComponentEntity and hands it to buildCardLayout. That method
 * filters the list by view type ("feed" or "detail") and caps the feed at two entries plus a
 * "more" footer. It then maps each entity's id string to a component class and stacks the views
 * with a fixed top spacing. createDetailView also registers a URL-link callback on the
 * CLocalLinkMovementMethod instance before building, and that callback forwards clicks to the
 * caller's listener.
 */
package app.cards.view;

import app.resources.ids.LayoutIds;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.component.AmountComponent;
import com.belrazo.cards.component.BrandAmountAltComponent;
import com.belrazo.cards.component.BrandAmountComponent;
import com.belrazo.cards.component.ButtonComponent;
import com.belrazo.cards.component.ButtonIconComponent;
import com.belrazo.cards.component.ButtonIconsComponent;
import com.belrazo.cards.component.ButtonListComponent;
import com.belrazo.cards.component.CircleImageComponent;
import com.belrazo.cards.component.ColoredAmountComponent;
import com.belrazo.cards.component.ImageShapeComponent;
import com.belrazo.cards.component.ImageTitleComponent;
import com.belrazo.cards.component.QuickRepliesView;
import com.belrazo.cards.component.Ratio16x9Component;
import com.belrazo.cards.component.Ratio3x4Component;
import com.belrazo.cards.component.Ratio4x3Component;
import com.belrazo.cards.component.SquareImageComponent;
import com.belrazo.cards.component.TextComponent;
import com.belrazo.cards.component.TextLinesComponent;
import com.belrazo.cards.component.TintedButtonComponent;
import com.belrazo.cards.component.TitleComponent;
import com.belrazo.cards.component.TitleComponent2;
import com.belrazo.cards.component.TitleSubtitleComponent;
import com.belrazo.cards.component.TriButtonComponent;
import com.belrazo.cards.component.TwoButtonComponent;
import com.belrazo.cards.component.TwoColumnComponent;
import com.belrazo.cards.component.UnreadBadgeComponent;
import com.belrazo.cards.component.VariationComponent;
import com.belrazo.cards.component.ThemedVariationComponent;
import com.belrazo.cards.entity.CLocalLinkMovementMethod;
import com.belrazo.cards.entity.CardsEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.List;

public class CardViewFactory {
    /**
     * Static, so one value is shared by every caller in the process; it starts at 0 and is only
     * stored and returned by the accessors below.
     */
    private static int dividerSpacing = 0;

    /**
     * The listener is passed only to the button components (ids starting with A) and the ratio and
     * square image components (ids starting with M). onUrlLinkClick is reached through the link
     * callback set in createDetailView.
     */
    public interface CardActionListener {
        void onButtonClick(CardsDef.ButtonType buttonType, String actionValue);

        void onItemClick(View view, String actionValue);

        void onImageClick(ImageView imageView, String actionValue);

        void onUrlLinkClick(String actionValue);
    }

    /**
     * Expects the root to be a JSON array; a non-array root makes getAsJsonArray throw
     * IllegalStateException. Each element is mapped to ComponentEntity on its own, and the result
     * is always built as a "feed". A JSON null element becomes a null entry, which buildCardLayout
     * skips.
     */
    public static View createFeedFromJson(Context context, String data,
                                          boolean showStyle, CardActionListener listener) {
        JsonParser parser = new JsonParser();
        JsonArray jsonArray = parser.parse(data).getAsJsonArray();

        Gson gson = new Gson();
        ArrayList<ComponentEntity> entityList = new ArrayList<>();
        for (JsonElement array : jsonArray) {
            ComponentEntity entity = gson.fromJson(array, ComponentEntity.class);
            entityList.add(entity);
        }

        return buildCardLayout(context, "feed", showStyle, listener, entityList);
    }

    /**
     * The list is used as given and must be non-null, since buildCardLayout iterates it directly.
     */
    public static View createFeedFromList(Context context,
                                          ArrayList<ComponentEntity> componentEntities,
                                          boolean showStyle, CardActionListener listener) {

        return buildCardLayout(context, "feed", showStyle, listener, componentEntities);
    }

    /**
     * Unlike createFeedFromJson, this expects a JSON object that maps to CardsEntity, whose
     * getData() supplies the components.
     */
    public static View createFeedView(Context context, String data,
                                      boolean showStyle, CardActionListener listener) {
        return createCardsForView(context, data, "feed", showStyle, listener);
    }

    public static View createDetailView(Context context, String data,
                                        boolean showStyle, CardActionListener listener) {
        CLocalLinkMovementMethod linkMovementMethod = CLocalLinkMovementMethod.getInstance();
        // The callback is set before the cards are built. It checks listener for null because a
        // null listener is accepted here.
        linkMovementMethod.setUrlLinkListener(new CLocalLinkMovementMethod.UrlLinkListener() {
            @Override
            public void onUrlLinkClick(String linkUrl) {
                if (listener != null) {
                    listener.onUrlLinkClick(linkUrl);
                }
            }
        });
        return createCardsForView(context, data, "detail", showStyle, listener);
    }

    private static View createCardsForView(Context context,
                                           String json, String viewType,
                                           boolean showStyle, CardActionListener listener) {
        Gson gon = new Gson();
        // A JSON string that maps to null, or an entity whose getData() is null, leads to a
        // NullPointerException in buildCardLayout.
        CardsEntity cardsEntity = gon.fromJson(json, CardsEntity.class);

        return buildCardLayout(context, viewType, showStyle, listener, cardsEntity.getData());
    }

    private static LinearLayout buildCardLayout(Context context, String viewType,
                                                boolean showStyle, CardActionListener listener,
                                                List<ComponentEntity> components) {
        // Every kept component and the optional footer are added to this layout in list order.
        LinearLayout cardsLayout = new LinearLayout(context);
        cardsLayout.setOrientation(LinearLayout.VERTICAL);

        // keep components whose view field is empty or matches the current viewType.
        List<ComponentEntity> filter_txt = new ArrayList<>();
        // Null entries are dropped here, so the later loop never sees them.
        for (ComponentEntity entity : components) {
            if (entity == null) continue;

            // A non-empty view value other than "feed" or "detail" matches neither branch, so that
            // component is dropped from both view types.
            String character = entity.getView();
            if (TextUtils.isEmpty(character)) {
                filter_txt.add(entity);
            } else {
                if (TextUtils.equals(character, "feed")
                        && TextUtils.equals(viewType, "feed")) {
                    filter_txt.add(entity);

                } else if (TextUtils.equals(character, "detail")
                        && TextUtils.equals(viewType, "detail")) {
                    filter_txt.add(entity);
                }
            }
        }
        // the feed shows at most two components, followed by a "more" footer.
        boolean showMore = false;
        if (TextUtils.equals(viewType, "feed")
                && filter_txt.size() > 2) {
            showMore = true;
            filter_txt = filter_txt.subList(0, 2);
        }

        // This counts views actually added, not entities, so it decides which view is first for
        // the margin rule below.
        int addedCount = 0;
        // The spacing is read once in pixels and reused as the top margin for every view after the
        // first and for the footer.
        int spacing = context.getResources().getDimensionPixelSize(DimenIds.cardSpacing);
        for (ComponentEntity entity : filter_txt) {
            if (entity == null) continue;

            View componentView = null;
            // Switching on a String dereferences it, so a null id throws NullPointerException. Any
            // id not listed leaves componentView null, and the entity is silently skipped.
            switch (entity.getId()) {
                // The button components (ids AA1 to AI1) are the only ones given viewType,
                // showStyle and the listener together.
                case "AI1":
                    componentView = new ButtonListComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AH1":
                    componentView = new ButtonIconsComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AG1":
                    componentView = new ButtonIconComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AE1":
                    componentView = new ButtonComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AD1":
                    componentView = new TintedButtonComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AF1":
                    componentView = new TwoButtonComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                case "AA1":
                    componentView = new TriButtonComponent(context, entity, viewType,
                            showStyle, listener);
                    break;

                // The title and image-header components (ids HA1 to HF1) get no listener, so they
                // report no clicks through CardActionListener.
                case "HE1":
                    componentView = new CircleImageComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "HF1":
                    componentView = new TitleComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "HC1":
                    componentView = new ImageTitleComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "HD1":
                    componentView = new TitleComponent2(context, entity, viewType,
                            showStyle);
                    break;

                case "HB1":
                    componentView = new TitleSubtitleComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "HA1":
                    componentView = new ImageShapeComponent(context, entity, viewType,
                            showStyle);
                    break;

                // The ratio and square image components (ids MA1 to MD1) receive neither viewType
                // nor showStyle, only the listener.
                case "MA1":
                    componentView = new Ratio16x9Component(context, entity, listener);
                    break;

                case "MB1":
                    componentView = new Ratio4x3Component(context, entity, listener);
                    break;

                case "MC1":
                    componentView = new Ratio3x4Component(context, entity, listener);
                    break;

                case "MD1":
                    componentView = new SquareImageComponent(context, entity, listener);
                    break;

                // The amount, badge and text components (ids starting with B) and QuickRepliesView
                // receive no listener.
                case "BH1":
                    componentView = new BrandAmountAltComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BG1":
                    componentView = new BrandAmountComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BF1":
                    componentView = new AmountComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BE4":
                    componentView = new UnreadBadgeComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BE1":
                    componentView = new ColoredAmountComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BB1":
                    componentView = new TextLinesComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BA1":
                    componentView = new TextComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BD1":
                    componentView = new VariationComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BI1":
                    componentView = new ThemedVariationComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "BC1":
                    componentView = new TwoColumnComponent(context, entity, viewType,
                            showStyle);
                    break;

                case "AQ1":
                    componentView = new QuickRepliesView(context, entity, viewType,
                            showStyle);
                    break;
            }

            // Only the first added view gets a zero top margin. For example, with ids AI1, XX9 and
            // HF1, AI1 gets 0, XX9 is skipped, and HF1 gets spacing because addedCount is then 1.
            if (null != componentView) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                if (addedCount == 0) {
                    params.setMargins(0, 0, 0, 0);
                } else {
                    params.setMargins(0, spacing, 0, 0);
                }
                componentView.setLayoutParams(params);
                cardsLayout.addView(componentView);
                addedCount++;
            }
        }

        // The footer is added whenever the feed was truncated, even if neither of the two kept
        // entries produced a view.
        if (showMore) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // It is inflated with no parent, so the layout params below must be set explicitly
            // before addView.
            View moreView = inflater.inflate(LayoutIds.footerLayout, null, false);
            if (null != moreView) {
                // The footer layout must contain this TextView; setText is called on it without a
                // null check.
                TextView moreTextView = moreView.findViewById(ViewIds.footerMoreView);
                moreTextView.setText(context.getString(StringIds.footerMoreText));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The footer always gets the spacing margin, even when no component view precedes
                // it.
                params.setMargins(0, spacing, 0, 0);
                moreView.setLayoutParams(params);

                cardsLayout.addView(moreView);
            }
        }

        // The layout is returned unattached; the caller places it in a parent.
        return cardsLayout;
    }

    public static int getDividerSpacing() {
        // Returns whatever setDividerSpacing last stored, or 0 if it was never called.
        return dividerSpacing;
    }

    public static void setDividerSpacing(int spacing) {
        // Overwrites the shared static value for all callers in the process.
        dividerSpacing = spacing;
    }
}
