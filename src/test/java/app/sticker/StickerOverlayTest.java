package app.sticker;

import static org.junit.Assert.assertEquals;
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
import ru.dorsanex.response.RespStories;
import support.StripHost;
import utils.CacheStore;

@RunWith(RobolectricTestRunner.class)
public class StickerOverlayTest extends StripHost {
    private FrisbuyMainView view;

    private StoryDialog open(String tag) throws Exception {
        if (view == null) view = loaded("demo-stories", 3);
        view.startDialog(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return view.storyDialog;
    }

    private static FrameLayout planes(StoryDialog dialog) {
        return dialog.overlayPlanes.get(dialog.current);
    }

    private static <T> T find(FrameLayout planes, Class<T> type) {
        for (int i = 0; i < planes.getChildCount(); i++) {
            if (type.isInstance(planes.getChildAt(i))) return type.cast(planes.getChildAt(i));
        }
        return null;
    }

    private void waitForAnswer(String part) throws InterruptedException {
        waitUntil(() -> server.answers.stream().anyMatch(a -> a.contains(part)));
    }

    @Test
    public void pictureStickerIsPlacedAndItsSizeIsKept() throws Exception {
        StoryDialog dialog = open("101_1");
        waitUntil(() -> find(planes(dialog), PictureSticker2.class) != null);
        PictureSticker2 picture = find(planes(dialog), PictureSticker2.class);
        int frameWidth = dialog.overlayFrame.width;
        int width = Math.round(frameWidth * 0.5f);
        assertEquals(width, picture.getLayoutParams().width);
        assertEquals(Math.round(width * 40f / 80f), picture.getLayoutParams().height);
        assertEquals(dialog.overlayX + frameWidth / 10f + width / 2f, picture.getX(), 1f);
        String url = "http://127.0.0.1:" + server.port() + "/images/sticker.png";
        assertEquals(new Point(80, 40), CacheStore.getImageSize(activity, url));

        dialog.closeSlideshow();
        server.stop();
        Picasso.get().j(url);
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
        assertEquals(dialog.overlayX + frameWidth / 5f, text.getX(), 1f);
    }

    @Test
    public void stickersAreStackedByZIndex() throws Exception {
        StoryDialog dialog = open("101_1");
        waitUntil(() -> planes(dialog).getChildCount() == 4);
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            for (Class<?> kind : new Class<?>[]{TextSticker2.class, PictureSticker2.class, PollListView.class, FormSticker.class}) {
                if (kind.isInstance(planes(dialog).getChildAt(i))) kinds.add(kind);
            }
        }
        assertEquals(List.of(TextSticker2.class, PictureSticker2.class, PollListView.class, FormSticker.class), kinds);
    }

    @Test
    public void formAndGiftSubmitNameAndContact() throws Exception {
        for (String tag : new String[]{"101_1", "103_3"}) {
            CallToActionView action = find(planes(open(tag)), CallToActionView.class);
            action.button.performClick();
            action.nameField.setText("Ann");
            action.form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            action.button.performClick();
            action.nameField.setText("Ann");
            action.contactField.setText(tag + "@example.com");
            action.form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForAnswer(tag + "@example.com");
            assertTrue(heard.contains("event frisbuy_sr_answer demo-stories " + tag.substring(0, 3)));
        }
        assertEquals(2, server.answers.size());
    }

    @Test
    public void questionAnswerIsSentAndTheTimerStandsWhileItIsOpen() throws Exception {
        StoryDialog dialog = open("102_2");
        QuestionInteraction question = find(planes(dialog), QuestionInteraction.class);
        question.captionView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StoryDialog.STEP_MS * 2));
        assertEquals(1, dialog.current);
        question.answerField.setText("When is the sale?");
        question.sendButton.performClick();
        waitForAnswer("\"questionAnswer\":\"When is the sale?\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 102"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StoryDialog.STEP_MS));
        assertEquals(2, dialog.current);
    }

    @Test
    public void pollVoteReachesTheServerAndTheSharesShow() throws Exception {
        PollListView poll = find(planes(open("101_1")), PollListView.class);
        PollItemView yes = (PollItemView) poll.pollsLayout.getChildAt(1);
        yes.imageView.performClick();
        waitForAnswer("\"pollVote\":\"p1\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 101"));
        assertTrue(yes.showPercent);
        assertEquals(75, yes.getPercent());
        view.loadData();
        waitUntil(() -> ((RespStories) view.response).posts[0].media[0].interactions[0].polls[0].count == 3);
    }

    @Test
    public void emojiPickReachesTheServerAndTenEmojisFloatUp() throws Exception {
        StoryDialog dialog = open("103_3");
        EmojiInteraction emoji = find(planes(dialog), EmojiInteraction.class);
        emoji.row.getChildAt(1).performClick();
        emoji.row.getChildAt(0).performClick();
        waitForAnswer("\"emojiID\":\"e2\"");
        assertTrue(heard.contains("event frisbuy_sr_answer demo-stories 103"));
        assertEquals(10, dialog.emojiLayer.getChildCount());
        float startY = dialog.emojiLayer.getChildAt(0).getY();
        waitUntil(() -> dialog.emojiLayer.getChildAt(0).getAlpha() < 0.5f);
        assertTrue(dialog.emojiLayer.getChildAt(0).getY() < startY);
        Thread.sleep(200);
        assertEquals(1, server.answers.size()); // one pick only
    }
}
