/*
 * Robolectric tests of PollListView. renderInteraction builds a caption and one PollItemView per
 * option from an Interaction, shares show once an option is selected, and a tap votes, recomputes
 * the shares and animates the bar fill. The view is subclassed so every registerAnswer call is
 * recorded in votes after the view's own handling; the Interaction has options p1 with one vote
 * and p2 with three.
 */
package poll.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.shown;
import static support.TestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.dorsanex.response.Interaction;
import ru.dorsanex.response.Poll;

@RunWith(RobolectricTestRunner.class)
public class PollListViewTest {
    private final List<String> votes = new ArrayList<>();

    /** A poll as StickerOverlay makes one: scale 2, so a poll unit is 2 px. */
    private PollListView pollView() {
        PollListView view = new PollListView(RuntimeEnvironment.getApplication()) {
            @Override
            public void registerAnswer(String out) {
                super.registerAnswer(out);
                votes.add(out);
            }
        };
        view.setScaleKoef(2f);
        return view;
    }

    private static Interaction interaction(boolean selected) {
        Interaction interaction = new Interaction();
        interaction.type = "poll";
        interaction.caption = "Do you like it?";
        interaction.backgroundColor = "#3366CC";
        interaction.polls = new Poll[]{poll("p1", 1, false), poll("p2", 3, selected)};
        return interaction;
    }

    private static Poll poll(String id, int count, boolean selected) {
        Poll poll = new Poll();
        poll.id = id;
        poll.title = id.equals("p1") ? "Yes" : "No";
        poll.count = count;
        poll.isSelected = selected;
        return poll;
    }

    private static PollItemView item(PollListView view, int option) {
        // Child 0 of pollsLayout is the caption, so option n is child n + 1.
        return (PollItemView) view.pollsLayout.getChildAt(option + 1);
    }

    @Test
    public void renderBuildsCaptionAndOptionsAndShowsSharesOnceSelected() {
        PollListView view = pollView();
        // caption 30 + 2 × (margin 5 + item 40) + margin 5, in units of 2 px
        assertEquals(250, view.renderInteraction(interaction(false), 470, 250));
        assertEquals(3, view.pollsLayout.getChildCount());
        assertEquals("Do you like it?", ((TextView) view.pollsLayout.getChildAt(0)).getText().toString());
        assertEquals("p2", item(view, 1).getPollId());
        // No option is selected, so the shares stay hidden.
        assertFalse(item(view, 0).showPercent);

        view.renderInteraction(interaction(true), 470, 250);
        assertTrue(item(view, 0).showPercent);
        // Shares come from the counts: 1 of 4 votes is 25 percent and 3 of 4 is 75.
        assertEquals(25, item(view, 0).getPercent());
        assertEquals(75, item(view, 1).getPercent());
        assertTrue(view.answered);

        Interaction plain = interaction(false);
        plain.backgroundColor = null; // the caption band is black then, as the bars are
        // A null isSelected counts as not selected.
        plain.polls[0].isSelected = null;
        PollListView other = pollView();
        other.renderInteraction(plain, 470, 250);
        // (235, 30) is the horizontal middle of the 470 px width, inside the caption band.
        assertEquals(Color.BLACK, ((BitmapDrawable) other.rootLayout.getBackground()).getBitmap().getPixel(235, 30));
        assertFalse(item(other, 0).showPercent);
    }

    @Test
    public void tapVotesOnceRecomputesSharesAndDrawsTheBars() throws Exception {
        PollListView view = pollView();
        Interaction interaction = interaction(false);
        view.renderInteraction(interaction, 470, 250);
        // Measuring and laying out at 470 × 250 gives the items a size, which drawing the bar
        // needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 470, 250);

        item(view, 0).imageView.performClick();
        item(view, 1).imageView.performClick();
        // Only the first tap counts: p1 is voted and the tap on p2 records nothing.
        assertEquals(List.of("p1"), votes);
        assertEquals(2, item(view, 0).getCount());
        // p1 rises to 2 votes of 5, so 40 percent against p2's 60.
        assertEquals(40, item(view, 0).getPercent());
        assertEquals(60, item(view, 1).getPercent());

        PollItemView yes = item(view, 0);
        // The bar fill animates towards the share, so the test polls until it reaches 40.
        waitUntil(() -> yes.getMultPercent() == 40);
        yes.draw(new Canvas(Bitmap.createBitmap(yes.getWidth(), yes.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drawing the item renders the bar into its image view; a fifth of the way across lies
        // inside the 40 percent fill, four fifths lies outside it.
        Bitmap bar = shown(yes.imageView);
        int filled = bar.getPixel(bar.getWidth() / 5, 3); // #3366CC as RGB_565 keeps it
        // A tolerance of 8 allows for the rounding of 16-bit colour.
        assertEquals(0x33, Color.red(filled), 8);
        assertEquals(0xCC, Color.blue(filled), 8);
        int empty = bar.getPixel(bar.getWidth() * 4 / 5, 3); // pollItemBackground #E0E0E0
        assertEquals(0xE0, Color.red(empty), 8);
        assertEquals(0xE0, Color.blue(empty), 8);

        // syncPollCounts writes the view's counts and selection back to the Interaction: p1 now
        // has 2 votes and is the selected option.
        view.syncPollCounts(interaction);
        assertEquals(Integer.valueOf(2), interaction.polls[0].count);
        assertTrue(interaction.polls[0].isSelected);
        assertFalse(interaction.polls[1].isSelected);
    }
}
