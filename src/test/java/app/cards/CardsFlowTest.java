package app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.github.mikephil.charting.charts.LineChart;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * Two actions with cards that the org's integration posts to a conversation show their cards in
 * its chat rows and their details; a graph component is drawn as a line chart. A component of a
 * kind the app doesn't know is left out; an amount in the brand's colour shows in the org's branding colour. The chart's detail shows the chart whole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CardsFlowTest {

    @Test
    public void cardsAndChart() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): the org's branding colour.
        Org.admin(d, "group_tags", "{\"B_Branding_Color\":\"#FF8800\"}");
        Org.signUp(d, "ann@example.com", "Ann Lee");
        // The org's integration posts as its user, a member of the conversation.
        String bot = Org.register("orders-bot@example.com", "Orders", "Bot");
        String board = Timeline.conversation("Orders", "orders-bot@example.com");
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        MxBinderSdkCoreWrapper.postAction(domain, board, bot, "Invoice",
                "{\"data\":[{\"id\":\"HF1\",\"title\":\"Invoice 42\"},{\"id\":\"BA1\",\"title\":\"Due on Friday\"},"
                        + "{\"id\":\"ZZ9\",\"title\":\"Unknown kind\"}]}");
        MxBinderSdkCoreWrapper.postAction(domain, board, bot, "Sales",
                "{\"data\":[{\"id\":\"HF1\",\"title\":\"Sales this week\"},{\"id\":\"MA1\",\"type\":\"graph\",\"model\":\"line\","
                        + "\"graph\":{\"title\":\"Sales\",\"axis_x\":\"Day\",\"label_x\":[\"Mon\",\"Tue\",\"Wed\"],"
                        + "\"groups\":[{\"subtitle\":\"Shop\",\"color\":\"blue\",\"data\":[[\"1\",\"4\"],[\"2\",\"7\"],[\"3\",\"5\"]]}]}}]}");
        MxBinderSdkCoreWrapper.postAction(domain, board, bot, "Total",
                "{\"data\":[{\"id\":\"BG1\",\"title\":\"Total due\",\"currency\":\"USD\",\"amount\":\"120\",\"amount_color\":\"brand\"}]}");
        d.idle();
        Timeline.rows(d).get(0).performClick();
        d.follow();
        d.screenshot("cards_chat");

        ListView list = d.view("al");
        View invoice = list.getChildAt(0);
        View sales = list.getChildAt(1);
        assertTrue(Org.shows(invoice, "Invoice 42"));
        assertTrue(Org.shows(invoice, "Due on Friday"));
        assertFalse(Org.shows(invoice, "Unknown kind"));
        assertTrue(Org.shows(sales, "Sales this week"));
        LineChart chart = Timeline.find(sales, LineChart.class);
        assertTrue(chart.isShown() && chart.getHeight() > 0);
        assertEquals(3, chart.getData().getDataSetByIndex(0).getEntryCount());

        // Its detail shows the card too, and the chart's detail the whole chart.
        android.app.Activity chat = d.activity;
        sales.findViewById(R.id.contentContainer).performClick();
        d.follow();
        d.screenshot("cards_chart_detail");
        View salesCard = d.view("id_tran_attachments_container");
        LineChart detailChart = Timeline.find(salesCard, LineChart.class);
        assertTrue(detailChart.isShown() && detailChart.getHeight() > detailChart.getWidth() / 2);
        assertTrue(salesCard.getHeight() > detailChart.getHeight());
        d.activity.finish();
        d.returnTo(chat);
        invoice.findViewById(R.id.contentContainer).performClick();
        d.follow();
        d.screenshot("cards_detail");
        assertEquals("Invoice", d.text("id_title_2"));
        View card = d.view("id_tran_attachments_container");
        assertTrue(Org.shows(card, "Invoice 42"));
        assertTrue(Org.shows(card, "Due on Friday"));
        assertFalse(Org.shows(card, "Unknown kind"));

        // Back in the chat, the third action's amount in the brand's colour takes the org's branding colour.
        d.activity.finish();
        d.returnTo(chat);
        list.setSelection(2);
        d.idle();
        TextView amount = list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.amount);
        d.screenshot("cards_brand_amount");
        assertTrue(amount.isShown() && "120".contentEquals(amount.getText()));
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), amount.getCurrentTextColor());
    }
}
