/*
 * Robolectric tests of the sticker overlays in the story slideshow, run through StripHost. A
 * FrisbuyMainView loads the "demo-stories" strip from the test server, a tap on a thumbnail opens
 * the StoryDialog, and the stickers of the shown slide are found among the children of that
 * slide's overlay FrameLayout. Tests check placement, z-order and the answers that forms,
 * questions, polls and emoji picks send, both as request bodies the server received and as events
 * recorded in heard. The slide timer is driven by advancing the main looper's clock.
 */
package app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Looper;
import android.widget.FrameLayout;
import com.squareup.picasso.Picasso;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import poll.view.EmojiInteraction;
import poll.view.FormSticker;
import poll.view.PictureSticker2;
import poll.view.PollItemView;
import poll.view.PollListView;
import poll.view.QuestionInteraction;
import poll.view.StoryDialog;
import poll.view.TextSticker2;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.response.Resp;
import ru.dorsanex.response.RespStories;
import support.StripHost;
import utils.CacheStore;

@RunWith(RobolectricTestRunner.class)
public class StickerOverlayTest extends StripHost {
    private FrisbuyMainView view;

    /** Opens the dialog by a tap on the strip's thumbnail of the tag. */
    private StoryDialog open(String tag) throws Exception {
        // The view is loaded once per test and reused, so a second open taps the same strip again.
        if (view == null) view = loaded("demo-stories", 3);
        // Waits until the grid has one child per item, so grid child i matches item i.
        waitUntil(() -> view.gridView.getChildCount() == view.imageMainListItems.size());
        for (int i = 0; i < view.imageMainListItems.size(); i++) {
            if (view.imageMainListItems.get(i).getId().equals(tag)) view.gridView.getChildAt(i).performClick();
        }
        // Idling runs the queued main-thread work that shows the dialog before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return view.storyDialog;
    }

    private static String shownId(StoryDialog dialog) {
        return dialog.slides.get(dialog.current).getId();
    }

    private static FrameLayout planes(StoryDialog dialog) {
        return dialog.overlayPlanes.get(shownId(dialog));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock, running timers, such as the slide step, that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long answersHeard() {
        return heard.stream().filter(s -> s.startsWith("event frisbuy_sr_answer")).count();
    }

    private static <T> T find(FrameLayout planes, Class<T> type) {
        for (int i = 0; i < planes.getChildCount(); i++) {
            if (type.isInstance(planes.getChildAt(i))) return type.cast(planes.getChildAt(i));
        }
        return null;
    }

    private void waitForAnswer(String part) throws InterruptedException {
        // Answers arrive some time after the tap, so the received bodies are polled for the text.
        waitUntil(() -> server.answers.stream().anyMatch(a -> a.contains(part)));
    }

    @Test
    public void pictureStickerIsPlacedAndItsSizeIsKept() throws Exception {
        StoryDialog dialog = open("101_1");
        waitUntil(() -> find(planes(dialog), PictureSticker2.class) != null);
        PictureSticker2 picture = find(planes(dialog), PictureSticker2.class);
        int frameWidth = dialog.overlayFrame.width;
        // The sticker is half the frame width and keeps the picture's 80:40 ratio; with a 400 px
        // frame that is 200 × 100 px, at x = overlayX + 40 + 100.
        int width = Math.round(frameWidth * 0.5f);
        assertEquals(width, picture.getLayoutParams().width);
        assertEquals(Math.round(width * 40f / 80f), picture.getLayoutParams().height);
        assertEquals(dialog.overlayX + frameWidth / 10f + width / 2f, picture.getX(), 1f);
        String url = "http://127.0.0.1:" + server.port() + "/images/sticker.png";
        // The picture's size is stored per URL in CacheStore once it is known.
        assertEquals(new Point(80, 40), CacheStore.getImageSize(activity, url));

        dialog.closeSlideshow();
        Resp before = view.response;
        view.FrisbuyDataInit(); // new data: the stickers are laid out anew
        waitUntil(() -> view.response != before);
        // With the server stopped and Picasso's memory copy dropped, the reopened sticker cannot
        // fetch the picture again, yet its width must stay the same.
        server.stop();
        Picasso.get().invalidate(url);
        StoryDialog again = open("101_1");
        assertEquals(width, find(planes(again), PictureSticker2.class).getLayoutParams().width);
    }

    @Test
    public void textStickerShowsItsTextAtItsPlaceAndWidth() throws Exception {
        StoryDialog dialog = open("101_1");
        TextSticker2 text = find(planes(dialog), TextSticker2.class);
        assertEquals("Hello", text.textView.getText().toString());
        int frameWidth = dialog.overlayFrame.width;
        assertEquals(Math.round(frameWidth * 0.5f), text.textView.getLayoutParams().width);
        // Half the frame wide, starting a fifth of the frame width in from overlayX.
        assertEquals(dialog.overlayX + frameWidth / 5f, text.getX(), 1f);
    }

    @Test
    public void stickersAreStackedByZIndex() throws Exception {
        StoryDialog dialog = open("101_1");
        // Waits until all four stickers are present before their order is read.
        waitUntil(() -> planes(dialog).getChildCount() == 4);
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            for (Class<?> kind : new Class<?>[]{TextSticker2.class, PictureSticker2.class, PollListView.class, FormSticker.class}) {
                if (kind.isInstance(planes(dialog).getChildAt(i))) kinds.add(kind);
            }
        }
        // FrameLayout draws later children on top, so this order, from text to form, runs bottom
        // to top.
        assertEquals(List.of(TextSticker2.class, PictureSticker2.class, PollListView.class, FormSticker.class), kinds);
    }

    @Test
    public void formAndGiftSubmitNameAndContactWhileTheFormHoldsTheTimer() throws Exception {
        for (String tag : new String[]{"101_1", "103_3"}) {
            StoryDialog dialog = open(tag);
            CallToActionView action = find(planes(dialog), CallToActionView.class);
            // The first submit has a name but no contact; the final count of two answers shows it
            // sends nothing.
            action.button.performClick();
            action.nameField.setText("Ann");
            action.form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The form is opened again and two slide steps pass, yet the dialog stays on the same
            // slide.
            action.button.performClick();
            idleFor(StoryDialog.STEP_MS * 2);
            assertTrue(dialog.isShowing());
            assertEquals(tag, shownId(dialog));
            action.nameField.setText("Ann");
            action.contactField.setText(tag + "@example.com");
            action.form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForAnswer(tag + "@example.com");
            // The event carries the embed id and the post id, the tag's part before "_".
            assertTrue(heard.contains("event frisbuy_sr_answer demo-stories " + tag.substring(0, 3)));
            idleFor(StoryDialog.STEP_MS); // the closed form lets the story step on
            assertFalse(dialog.isShowing() && tag.equals(shownId(dialog)));
        }
        assertEquals(2, server.answers.size());
    }

    @Test
    public void questionAnswerIsSentAndTheTimerStandsWhileItIsOpen() throws Exception {
        StoryDialog dialog = open("102_2");
        QuestionInteraction question = find(planes(dialog), QuestionInteraction.class);
        assertEquals(1, planes(dialog).getChildCount()); // its emoji interaction has no emojis: nothing shows
        question.captionView.performClick();
        idleFor(StoryDialog.STEP_MS * 2);
        // Two steps pass with the question open, and the slideshow stays on slide 1, the one
        // tagged 102_2.
        assertEquals(1, dialog.current);
        question.answerField.setText("  ");
        question.sendButton.performClick();
        assertEquals(0, answersHeard()); // a blank answer is not sent
        assertTrue(question.open);
        question.answerField.setText("When is the sale?");
        question.sendButton.performClick();
        waitForAnswer("\"questionAnswer\":\"When is the sale?\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 102"));
        idleFor(StoryDialog.STEP_MS);
        // Once the answer is sent, one step moves the slideshow on to slide 2.
        assertEquals(2, dialog.current);

        dialog.closeSlideshow();
        Resp before = view.response;
        view.FrisbuyDataInit(); // the server gives this user's answer back
        waitUntil(() -> view.response != before);
        // The reloaded data holds the answer on the second post's first media, and the reopened
        // question shows it.
        assertEquals("When is the sale?", ((RespStories) view.response).posts[1].media[0].interactions[0].answer);
        QuestionInteraction again = find(planes(open("102_2")), QuestionInteraction.class);
        assertEquals("When is the sale?", again.answerView.getText().toString());
    }

    @Test
    public void pollVoteReachesTheServerAndTheSharesShow() throws Exception {
        PollListView poll = find(planes(open("101_1")), PollListView.class);
        // Child 0 of pollsLayout is the caption, so child 1 is the first option, p1.
        PollItemView yes = (PollItemView) poll.pollsLayout.getChildAt(1);
        yes.imageView.performClick();
        waitForAnswer("\"pollVote\":\"p1\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 101"));
        assertTrue(yes.showPercent);
        // After the vote the shares show, with the voted option at 75 percent.
        assertEquals(75, yes.getPercent());
        for (boolean reload : new boolean[]{false, true}) { // reopened on the same data, then on data loaded again
            view.storyDialog.closeSlideshow();
            Resp before = view.response;
            if (reload) {
                view.FrisbuyDataInit();
                waitUntil(() -> view.response != before);
                assertTrue(((RespStories) view.response).posts[0].media[0].interactions[0].polls[0].isSelected);
            }
            PollItemView voted = (PollItemView) find(planes(open("101_1")), PollListView.class).pollsLayout.getChildAt(1);
            assertTrue(voted.showPercent);
            assertEquals(75, voted.getPercent());
            voted.imageView.performClick();
            // A second tap on an option already voted sends nothing, whether the vote is known
            // from this session or from the reloaded data.
            assertEquals(1, answersHeard());
        }
    }

    @Test
    public void emojiPickReachesTheServerAndTenEmojisFloatUp() throws Exception {
        StoryDialog dialog = open("103_3");
        EmojiInteraction emoji = find(planes(dialog), EmojiInteraction.class);
        // Two picks in a row: only the first, e2, is sent.
        emoji.row.getChildAt(1).performClick();
        emoji.row.getChildAt(0).performClick();
        waitForAnswer("\"emojiID\":\"e2\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 103"));
        // The pick sends ten emoji views into the dialog's emoji layer; the first one fades below
        // half alpha while moving up.
        assertEquals(10, dialog.emojiLayer.getChildCount());
        float startY = dialog.emojiLayer.getChildAt(0).getY();
        waitUntil(() -> dialog.emojiLayer.getChildAt(0).getAlpha() < 0.5f);
        assertTrue(dialog.emojiLayer.getChildAt(0).getY() < startY);
        dialog.closeSlideshow();
        find(planes(open("103_3")), EmojiInteraction.class).row.getChildAt(2).performClick();
        // Reopened, the sticker ignores a further pick: no event and, after a pause, no second
        // request.
        assertEquals(1, answersHeard());
        Thread.sleep(200);
        assertEquals(1, server.answers.size()); // one pick only
    }
}
