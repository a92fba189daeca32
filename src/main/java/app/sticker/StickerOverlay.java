/*
 * Builds sticker and interaction views for one media item on a FrameLayout and passes user actions
 * to callbacks that a subclass supplies. renderAll clears the layer and records the item's display
 * URL in sourceId. It then derives a portrait reference frame from the screen width and runs four
 * render methods, which place each element by percentages of that frame and insert it by zIndex.
 * Picture stickers can be placed later, once their image size is known, and they check sourceId
 * first. A separate emoji burst runs on workerThread and posts frame updates through a Handler.
 */
package app.sticker;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Objects;
import java.util.Random;

import app.catalog.adapters.ImageItem;

import display.DimenUtils;
import ui.EmojiParam;
import ui.FormParam;
import ui.FormParams;
import ui.GiftParam;
import ui.PictureParam;
import ui.QuestionParam;
import ui.ScreenSize;
import ui.TextParam;

import utils.CacheStore;
import utils.StringUtils;

import poll.view.EmojiInteraction;
import poll.view.EmojiSticker;
import poll.view.FormSticker;
import poll.view.GiftSticker;
import poll.view.PictureSticker2;
import poll.view.PollListView;
import poll.view.QuestionInteraction;
import poll.view.TextSticker2;

import ru.dorsanex.json.SendJson;
import ru.dorsanex.response.CallToAction;
import ru.dorsanex.response.Emoji;
import ru.dorsanex.response.Interaction;
import ru.dorsanex.response.PictureSticker;
import ru.dorsanex.response.TextSticker;

/**
 * Render methods read the public fields each time they build a view, so the setters affect only
 * views built on the next render, not views already placed.
 */
public abstract class StickerOverlay {
  public String appUid;
  public String embedId;
  /**
   * Passed to poll and emoji views as they are built.
   */
  public boolean onlyOneSelect;
  /**
   * The emoji animation loop, or null before any burst and after stopAnimation. showEmojiAnimation
   * interrupts it and replaces it.
   */
  public Thread workerThread = null;

  /**
   * Display URL of the item last passed to renderAll, empty before the first render. Picture size
   * callbacks compare against it to drop results for an item that is no longer shown.
   */
  public String sourceId = "";

  public StickerOverlay(String appUid, String embedId, boolean onlyOneSelect) {
    this.appUid = appUid;
    this.embedId = embedId;
    this.onlyOneSelect = onlyOneSelect;
  }

  public abstract void onAnimationEnd();
  public abstract void onStickerMoved(int pos, float x, float y, float w, float h);
  public abstract void logMessage(String s);
  public abstract void onFormSubmit(String formType, String name, String contact);
  public abstract void onEmojiPicked(Emoji emoji, String emojiId);
  /**
   * The question view accepts an answer only when this also returns true. No caller here reads the
   * result of onAnswerSelected.
   */
  public abstract boolean onAnswerInput(String interType, String answer);
  public abstract boolean onAnswerSelected(String interType, String answer);

  /** Told when a call-to-action's contact form opens and when it closes. */
  public void onFormShown(boolean shown) {
  }


  /**
   * The current appUid and embedId fill code and embedID, and the post ID comes from the thumb URL
   * when item is non-null. value lands in exactly one field, chosen by type: a question answer, a
   * poll vote or an emoji ID. For the form tag or any other type, value is not stored.
   */
  public SendJson buildSendJson(ImageItem item, String type, String value) {
    SendJson sj = new SendJson();
    sj.code = appUid;
    sj.embedID = embedId;
    if (item != null) sj.frisbuyPostID = item.getThumbUrl();
    if (QuestionInteraction.questionTag.equals(type)) {
      sj.questionAnswer = value;
    } else if (PollListView.pollTag.equals(type)) {
      sj.pollVote = value;
    } else if (EmojiInteraction.emojiTag.equals(type)) {
      sj.emojiID = value;
    } else if (FormSticker.formTag.equals(type)) {
    }

    return sj;
  }
  /**
   * Interrupts a loop still running, which ends it at its next tick, and drops the reference.
   */
  public void stopAnimation(){
    if (workerThread != null) workerThread.interrupt();
    workerThread = null;
  }

  public void setOnlyOneSelect(boolean onlyOneSelect) {
    this.onlyOneSelect = onlyOneSelect;
  }

  public void setEmbedId(String embedId) {
    this.embedId = embedId;
  }

  public void setAppUid(String appUid) {
    this.appUid = appUid;
  }

  /**
   * Scatters ten stickers of the picked emoji along the bottom edge of planes, then a worker
   * thread floats them upward and fades them over 60 ticks.
   */
  public void showEmojiAnimation(Context context, Handler handler, FrameLayout planes, ru.dorsanex.response.Emoji emoji, String emojiId) {
    logMessage("mult Emoji id = " + emojiId);
    // 65 dp converted to pixels for the current screen density. The same size is used for both
    // sides of each sticker.
    int logoWidth = (int) DimenUtils.dpToPx(context, 65.0f);

    int imageCount = 10;
    // The layer is cleared before the null check, so a null emoji simply empties it.
    planes.removeAllViews();
    if (emoji == null) return;
    Random r = new Random();
    for(int i=0;i<imageCount;i++){
      EmojiSticker view = new EmojiSticker(context);
      FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(logoWidth, logoWidth);
      view.setLayoutParams(frameParams);
      // nextInt needs a positive bound, so planes must already be laid out with a non-zero width.
      // Y starts 0 to 79 px below the bottom edge, so stickers rise into view.
      view.setX(r.nextInt(planes.getWidth()));
      view.setY(planes.getHeight()+r.nextInt(80));
      // Receives a sixth of the sticker size by integer division, e.g. 195 px gives 32.
      view.bindEmoji(emoji, logoWidth/6);
      planes.addView(view);
    }

    // A loop still running from an earlier pick would move the new stickers too.
    if (workerThread != null) workerThread.interrupt();
    workerThread = new Thread(new Runnable() {
      public void run() {
        int iterationCount = 60;
        for (int i=0;i< iterationCount;i++) {
          try {
            // View changes are posted to handler rather than made on the worker thread, because
            // Android views must be changed on the thread that owns them.
            handler.post(new Runnable() {
              public void run() {
                try {
                  // Each child is cast to EmojiSticker. Any other child throws, and the catch
                  // skips the rest of that tick.
                  for(int i=0;i<planes.getChildCount();i++){
                    EmojiSticker child = ((EmojiSticker) planes.getChildAt(i));
                    // Each tick lifts a sticker by a random 0 to 59 px. X is set back to its own
                    // value, so stickers do not move sideways.
                    child.setY(child.getY() - r.nextInt(60));
                    child.setX(child.getX());
                    // The fade step is 1 / (10 × 6) = 1/60, so a sticker that starts fully opaque
                    // reaches about zero alpha after the 60 ticks.
                    float alpha = child.getAlpha() - (1f / (imageCount * 6));
                    child.setAlpha(alpha);
                  }
                  planes.invalidate();
                } catch (Exception e){e.printStackTrace();}
              }
            });
            // Waits 0 to 39 ms between ticks. An interrupt makes sleep throw, and the break ends
            // the loop, although ticks already posted still run.
            Thread.sleep(r.nextInt(40));
          } catch (Exception e) {
            e.getLocalizedMessage();
            break;
          }
        }
      }
    });
    workerThread.start();
  }

  /**
   * Linear search that returns the first sticker whose pictureUrl equals url. Null entries and
   * null URLs are skipped. Returns null if nothing matches or the item has no picture stickers.
   */
  public PictureSticker findPictureSticker(ImageItem item, String url) {
    if(item == null
        || item.getMedia() == null
        || item.getMedia().stickers == null
        || item.getMedia().stickers.pictureStickers == null
        || item.getMedia().stickers.pictureStickers.length <= 0) return null;
    for (int i = 0; i < item.getMedia().stickers.pictureStickers.length; i++) {
      PictureSticker pict = item.getMedia().stickers.pictureStickers[i];
      if (pict == null || pict.pictureUrl == null) continue;
      if (pict.pictureUrl.equals(url)) return pict;
    }
    return null;
  }

  /**
   * Matches by view type, not by position: every child of a kind receives each interaction that
   * carries that kind's data, in array order. Child views of other types are left alone, and
   * nothing happens when the item has no media or no interactions.
   */
  public void updateInteractions(FrameLayout planes, ImageItem item) {
    if (item == null || item.getMedia() == null) return;

    if (item.getMedia().interactions != null
        && item.getMedia().interactions.length > 0) {
      for (int i = 0; i < item.getMedia().interactions.length; i++) {
        for (int j = 0; j < planes.getChildCount(); j++) {

          if (planes.getChildAt(j) instanceof QuestionInteraction
              && item.getMedia().interactions[i].answer != null) {
            ((QuestionInteraction) planes.getChildAt(j))
                .updateInteraction(item.getMedia().interactions[i]);
            continue;
          }

          if (planes.getChildAt(j) instanceof PollListView
              && item.getMedia().interactions[i].polls != null) {
            ((PollListView) planes.getChildAt(j))
                .syncPollCounts(item.getMedia().interactions[i]);
            continue;
          }

          if (planes.getChildAt(j) instanceof EmojiInteraction
              && item.getMedia().interactions[i].emojis != null) {
            ((EmojiInteraction) planes.getChildAt(j))
                .updateInteraction(item.getMedia().interactions[i]);
            continue;
          }
        }
      }
    }
  }

  /**
   * item must be non-null, because its display URL is read before any check. Only the width of
   * convertParams is used here; the render methods receive convertParams but do not read it.
   */
  public void renderAll(Context context, FrameLayout planes, float parentX, float parentY, ScreenSize convertParams
      , ImageItem item) {
    planes.removeAllViews();
    sourceId = item.getDisplayUrl();

    final int reqWidth = convertParams.width;
    // 16:9 frame
    final int reqHeight = Math.round(reqWidth * 1.7777778f);

    // Each view is inserted before the first child with a higher zIndex, so call order matters
    // only among equal zIndex values. Pictures may also arrive after the others, once their size
    // is known. The 0 passed as zIndexValue has no effect because isZIndexAllowed ignores it.
    StickerOverlay.this.renderPictureStickers(context, planes, parentX, parentY, convertParams, item, reqWidth, reqHeight, 0);
    StickerOverlay.this.renderCallToActions(context, planes, parentX, parentY, convertParams, item, reqWidth, reqHeight, 0);
    StickerOverlay.this.renderInteractions(context, planes, parentX, parentY, convertParams, item, reqWidth, reqHeight, 0);
    StickerOverlay.this.renderTextStickers(context, planes, parentX, parentY, convertParams, item, reqWidth, reqHeight, 0);
    planes.invalidate();
  }

  /**
   * Static pass-through to findZIndexPosition on the given overlay.
   */
  public static int findInsertIndex(StickerOverlay overlay, FrameLayout view, Integer zIndex) {
    return overlay.findZIndexPosition(view, zIndex);
  }

  public static String getSourceId(StickerOverlay overlay) {
    return overlay.sourceId;
  }

  public static String getAppUid(StickerOverlay overlay) {
    return overlay.appUid;
  }

  public static String getEmbedId(StickerOverlay overlay) {
    return overlay.embedId;
  }

  /**
   * Returns the index of the first StickerItem child whose zIndex is greater than layerIndex, so
   * equal layers keep their insertion order. For example, with children at 1, 3 and 5, a new layer
   * 3 goes to index 2, just before 5. Children that are not StickerItem are skipped.
   */
  public final int findZIndexPosition(FrameLayout planes, Integer layerIndex) {
    if (layerIndex != null) {
      for (int i = 0; i < planes.getChildCount(); i++) {
        if (planes.getChildAt(i) instanceof StickerItem) {
          int zIndex = ((StickerItem) planes.getChildAt(i)).zIndex;
          if (layerIndex < zIndex) return i;
        }
      }
    }
    // Both branches return the child count, so a null layerIndex or the lack of any higher layer
    // appends the view at the end.
    if (planes.getChildCount() == 0) return 0;
    else return planes.getChildCount();
  };

  // All layers are currently allowed.
  public final boolean isZIndexAllowed(int zIndexValue, Integer zIndex) {
    return true;
  }


  /**
   * For each picture sticker, placement waits for the image's pixel size, because height follows
   * the image's aspect ratio. The size comes from the cache when it is there; otherwise the image
   * is loaded.
   */
  public void renderPictureStickers(final Context context, final FrameLayout planes, float parentX, float parentY, ScreenSize convertParams
      , final ImageItem item, final int reqWidth, final int reqHeight, final int zIndexValue) {
    if (item == null
        || item.getMedia() == null
        || item.getMedia().stickers == null
        || item.getMedia().stickers.pictureStickers == null
        || item.getMedia().stickers.pictureStickers.length <= 0) return;
    for (int i = 0; i < item.getMedia().stickers.pictureStickers.length; i++) {
      final PictureSticker pict = item.getMedia().stickers.pictureStickers[i];
      if (StickerOverlay.this.isZIndexAllowed(zIndexValue, pict.zIndex)) {
        // This anonymous view is never added to planes. It loads the image, and its onImageSize
        // builds and adds a second PictureSticker2 that becomes the visible one.
        PictureSticker2 view = new PictureSticker2(context) {
          @Override
          public void onImageSize(String url, int initWidth, int initHeight, boolean saveToDb) {
             // Drops a size that arrives after renderAll has moved on to a different item.
             if (!Objects.equals(sourceId, item.getDisplayUrl())) return;
             String msg = "NEW Width: " + initWidth + ", Height: " + initHeight + " url: " + url;
            Log.d("ImageSize", msg);
            // Geometry is taken from the first sticker with this URL, found through
            // findPictureSticker, not from pict.
            PictureSticker pictureSticker = StickerOverlay.this.findPictureSticker(item, url);
            if(pictureSticker == null) return;
            // The cache path passes false, so sizes read from the cache are not written back. A
            // failed save is only logged, and layout still goes ahead.
            if(saveToDb) {
              try {
                CacheStore.saveImageSize(getContext(), url, initWidth, initHeight);
              } catch (Exception e) {
                Log.e("ImageSize", "Error save in db: " + msg);
              }
            }
            Float perx = pictureSticker.x;
            Float pery = pictureSticker.y;
            Float scale = pictureSticker.scale;
            if (perx == null) perx = 1f;
            if (pery == null) pery = 1f;
            // Missing values default to a position of 1% and a scale of 50% of the frame width. A
            // zero or negative scale also falls back to 50.
            if (scale == null || scale <= 0f) scale = 50f;

            final Float X =  parentX + reqWidth / 100f * perx;
            final Float Y =  parentY + reqHeight / 100f * pery;
            final Float scaleKoef = scale;
            PictureParam pictureParam = new PictureParam();
            PictureSticker2 pictureView = new PictureSticker2(context) {};

            pictureView.setAppUid(StickerOverlay.this.getAppUid(StickerOverlay.this));
            pictureView.setEmbedID(StickerOverlay.this.getEmbedId(StickerOverlay.this));
            pictureView.setZIndex(pict.zIndex);
            pictureView.setFrisbuyPostID(item.getThumbUrl());
            pictureView.setFormParam(pictureParam);
            final int frameWidth =  Math.round(reqWidth / 100f * scale);
            // Width is scale percent of the frame, and height keeps the image's proportions. For
            // example, with reqWidth 1080 and scale 50, the width is 540; a 400×300 image then
            // gives a height of 405.
            final int frameHeight = Math.round(initHeight * 1f / initWidth * frameWidth);
            pictureView.renderSticker(pictureSticker, frameWidth, frameHeight);
            pictureView.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight));
            // Shifts the view by (w − w·100/scale)/2. With parentX 0, perx 10 and scale 50, X is
            // 108 and w is 540, so x = 108 − (540 − 1080)/2 = 378. A scale of 100 gives no shift.
            pictureView.setX(X - (frameWidth - frameWidth * 100f / scaleKoef) / 2f);
            pictureView.setY(Y  - (frameHeight - frameHeight * 100f / scaleKoef) / 2f);
            Float rotate = pictureSticker.rotate;
            if (rotate != null) {
              pictureView.setRotation(rotate);
            }
            // Inserted by the sticker's own zIndex, so a late arrival still lands in its layer
            // rather than on top.
            planes.addView(pictureView, findInsertIndex(StickerOverlay.this, planes, pictureSticker.zIndex));
          };
        };

        // Try read size from DB
        Point sizes = null;
        try {
           sizes = CacheStore.getImageSize(context, pict.pictureUrl);
        } catch (Exception e) {
           Log.e("ImageSize", "Error save in db: " + pict.pictureUrl + " " + e.getMessage());
        }
        // When the size is cached, layout runs at once on this thread. Otherwise it depends on
        // onImageSize being called once loadImage has the image.
        if(sizes != null) {
          Log.d("ImageSize", "DB: point: x: " + sizes.x + " y: " + sizes.y);
          view.onImageSize(pict.pictureUrl, sizes.x, sizes.y, false);
        } else {
          view.loadImage(pict);
        }
      }
    }
  }

  /**
   * Builds one form or gift view for each call-to-action, sized by the view's own renderAction and
   * positioned like the other elements. Any other type is skipped.
   */
  public void renderCallToActions(Context context, FrameLayout planes, float parentX, float parentY, ScreenSize convertParams
      , ImageItem item, int reqWidth, int reqHeight, int zIndexValue) {
    if (item == null
        || item.getMedia() == null
        || item.getMedia().callToActions == null
        || item.getMedia().callToActions.length <= 0) return;
    for (int i = 0; i < item.getMedia().callToActions.length; i++) {
      final CallToAction cta = item.getMedia().callToActions[i];
      if (!isZIndexAllowed(zIndexValue, cta.zIndex)) continue;

      // Ratio of the frame width to a 400-unit base, e.g. 1080 / 400 = 2.7.
      float initWidthParam = reqWidth / 400f;
      Float perx = cta.x;
      Float pery = cta.y;
      Float scale = cta.scale;
      // Overwrites the style fields on the model itself, before the type check, so skipped types
      // are changed too.
      setupCallToActionStyle(cta);

      if (perx == null) perx = 1f;
      if (pery == null) pery = 1f;
      // A missing or non-positive scale falls back to 100, which here means no extra offset.
      if (scale == null || scale <= 0f) scale = 100f;

      Float X = parentX + reqWidth / 100f * perx;
      Float Y = parentY + reqHeight / 100f * pery;
      Float scaleKoef = scale;

      logMessage(
          String.format("%d - %s: {initWidthParam = %f, perx = %f, pery = %f, scale = %f} x = %f, y = %f, reqWidth = %d, reqHeight = %d",
          i, cta.type, initWidthParam, perx, pery, scale, X, Y, reqWidth, reqHeight));
      // For example, with ratio 2.7 and scale 50, the view scale is 2.7 / 100 × 50 = 1.35.
      scaleKoef = initWidthParam / 100f * scaleKoef;

      CallToActionView view = null;
      if (FormSticker.formTag.equals(cta.type)) {
        FormParam formParam = new FormParam();
        view = new FormSticker(context) {
          @Override
          public boolean onSubmit(String name, String contact) {
            // Forwards the submission with the form tag after the view's own handling. It always
            // reports the submission as handled.
            super.onSubmit(name, contact);
            onFormSubmit(FormSticker.formTag, name, contact);
            return true;
          }

          @Override
          public void onFormShown(boolean shown) {
            StickerOverlay.this.onFormShown(shown);
          }
        };
        view.setPos(i);
        view.setAppUid(appUid);
        view.setEmbedID(embedId);
        view.setZIndex(cta.zIndex);
        view.setFrisbuyPostID(item.getThumbUrl());
        view.setScaleKoef(scaleKoef);
        ((FormSticker)view).setFormParam(formParam);

        // renderAction returns the pixel size the view needs, which then becomes its layout size.
        Point pt = ((FormSticker)view).renderAction(cta, 0, 0);
        final int width = pt.x;
        final int height = pt.y;
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The offset uses scale, not scaleKoef, with the same formula as the picture stickers.
        view.setX(X - (width - width * 100f / scale) / 2f);
        view.setY(Y - (height - height * 100f / scale) / 2f);
        // The default position is recorded only after final placement, so it includes the offset.
        view.setDefaultX(view.getX());
        view.setDefaultY(view.getY());
        Float rotate = cta.rotate;
        if (rotate != null) {
          view.setRotation(rotate);
        }
      } else if (GiftSticker.giftTag.equals(cta.type)) {
        GiftParam giftParam = new GiftParam();
        view = new GiftSticker(context) {
          @Override
          public boolean onSubmit(String name, String contact) {
            super.onSubmit(name, contact);
            // Same forwarding as the form view, but with the gift tag.
            onFormSubmit(GiftSticker.giftTag, name, contact);
            return true;
          }

          @Override
          public void onFormShown(boolean shown) {
            StickerOverlay.this.onFormShown(shown);
          }
        };
        view.setPos(i);
        view.setAppUid(appUid);
        view.setEmbedID(embedId);
        view.setZIndex(cta.zIndex);
        view.setFrisbuyPostID(item.getThumbUrl());
        view.setScaleKoef(scaleKoef);
        ((GiftSticker)view).setFormParam(giftParam);
        Point pt = ((GiftSticker)view).renderAction(cta, 0, 0);
        final int width = pt.x;
        final int height = pt.y;
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        view.setX(X - (width - width * 100f / scale) / 2f);
        view.setY(Y - (height - height * 100f / scale) / 2f);
        view.setDefaultX(view.getX());
        view.setDefaultY(view.getY());
        Float rotate = cta.rotate;
        if (rotate != null) {
          view.setRotation(rotate);
        }
      } else {continue;}

      // Reached only by form and gift views; the else branch continues before adding anything.
      planes.addView(view, findInsertIndex(this, planes, cta.zIndex));
    }
  }

  /**
   * Places each text sticker at its percentage position, with a width taken as a percentage of the
   * frame and a height measured by renderText.
   */
  public void renderTextStickers(Context context, FrameLayout planes, float parentX, float parentY, ScreenSize convertParams
      , ImageItem item, int reqWidth, int reqHeight, int zIndexValue) {
    if (item == null
        || item.getMedia() == null
        || item.getMedia().stickers == null
        || item.getMedia().stickers.textStickers == null
        || item.getMedia().stickers.textStickers.length <= 0) return;
    for (int i = 0; i < item.getMedia().stickers.textStickers.length; i++) {
      TextSticker text = item.getMedia().stickers.textStickers[i];
      if (!isZIndexAllowed(zIndexValue, text.zIndex)) continue;

      float initWidthParam = reqWidth / 400f;
      Float perx = text.x;
      Float pery = text.y;
      // Scale is fixed at 100, so the fallback below never applies, and the offsets when
      // positioning are zero. Text is therefore placed at exactly X and Y.
      Float scale = 100f;
      Float width = text.width;
      if (perx == null) perx = 1f;
      if (pery == null) pery = 1f;
      if (scale == null || scale <= 0f) scale = 100f;
      // A width that is missing, zero or below, or over 100 falls back to 50% of the frame.
      if (width == null || width <= 0f || width > 100f) width = 50f;

      float X = parentX + reqWidth / 100f * perx;
      float Y = parentY + reqHeight / 100f * pery;
      float scaleKoef = scale;
      logMessage(
          String.format("%d - %s: {initWidthParam = %f, perx = %f, pery = %f, scale = %f} x = %f, y = %f, reqWidth = %d, reqHeight = %d",
              i, TextSticker2.textTag, initWidthParam, perx, pery, scale, X, Y, reqWidth, reqHeight));
      // With scale fixed at 100, scaleKoef is just reqWidth / 400, e.g. 2.7 for 1080.
      scaleKoef = initWidthParam / 100f * scaleKoef;

      TextParam textParam = new TextParam();
      TextSticker2 view = new TextSticker2(context){};
      view.setPos(i);
      view.setAppUid(appUid);
      view.setEmbedID(embedId);
      view.setZIndex(text.zIndex);
      view.setFrisbuyPostID(item.getThumbUrl());
      view.setScaleKoef(scaleKoef);
      view.setFormParam(textParam);

      // For example, a width of 30% of a 1080 frame gives 324. Twice that, 648, is passed to
      // renderText as the height bound.
      final int frameWidth = Math.round(reqWidth / 100f * width);
      int h = frameWidth * 2;
      Point pt = view.renderText(text, frameWidth, h);
      final int height = pt.y;
      // The layout is twice the frame width, and its height comes from the point that renderText
      // returns.
      view.setLayoutParams(new FrameLayout.LayoutParams(frameWidth + frameWidth, height));
      view.setX(X - (frameWidth - frameWidth * 100f / scale) / 2f);
      view.setY(Y - (height - height * 100f / scale) / 2f);
      Float rotate = text.rotate;
      if (rotate != null) {
        view.setRotation(rotate);
      }
      planes.addView(view, findInsertIndex(this, planes, text.zIndex));
    }
  }

  /**
   * Builds question, poll and emoji views from the item's interactions and wires their events to
   * the abstract callbacks. A poll needs its polls array and an emoji row needs at least one
   * emoji; any other interaction adds no view.
   */
  public void renderInteractions(Context context, FrameLayout planes, float parentX, float parentY, ScreenSize convertParams
      , ImageItem item, int reqWidth, int reqHeight, int zIndexValue) {
    if (item == null
        || item.getMedia() == null
        || item.getMedia().interactions == null
        || item.getMedia().interactions.length <= 0) return;
    for (int i = 0; i < item.getMedia().interactions.length; i++) {
      Interaction interaction = item.getMedia().interactions[i];
      if (!isZIndexAllowed(zIndexValue, interaction.zIndex)) continue;
      float initWidthParam = reqWidth / 400f;
      Float perx = interaction.x;
      Float pery = interaction.y;
      Float scale = interaction.scale;
      if (perx == null) perx = 1f;
      if (pery == null) pery = 1f;
      if (scale == null || scale <= 0f) scale = 100f;

      Float X =  parentX + reqWidth / 100f * perx;
      Float Y =  parentY + reqHeight / 100f * pery;
      Float scaleKoef = scale;
      logMessage(
          String.format("%d - %s: {initWidthParam = %f, perx = %f, pery = %f, scale = %f} x = %f, y = %f, reqWidth = %d, reqHeight = %d",
              i, interaction.type, initWidthParam, perx, pery, scale, X, Y, reqWidth, reqHeight));
      scaleKoef = initWidthParam / 100f * scaleKoef;
      InteractionView view = null;
      if (QuestionInteraction.questionTag.equals(interaction.type)) {
        QuestionParam questionParam = new QuestionParam();
        view = new QuestionInteraction(context) {
          @Override
          public boolean sendAnswer(String out) {
            // Short-circuits: onAnswerInput is called only when the view's own sendAnswer
            // succeeds, and both must return true.
            return super.sendAnswer(out) && onAnswerInput(QuestionInteraction.questionTag, out);
          }

          @Override
          public void onClose() {
            super.onClose();
            // Closing the question is reported through onAnimationEnd.
            StickerOverlay.this.onAnimationEnd();
          }

          @Override
          public void notifyPosition() {
            super.notifyPosition();
            int pos = getPos();
            float x = getX();
            float y = getY();
            int width = getWidth();
            int height = getHeight();
            // Reports the view's current index, position and size after the view's own handling.
            onStickerMoved(pos, x, y, width, height);


          }

          @Override
          public void restoreLayout() {
            // Re-lays out with the interaction and size the view already holds.
            relayout(layoutInteraction, layoutWidth, layoutHeight);
          }
        };
        view.setPos(i);
        view.setAppUid(appUid);
        view.setEmbedID(embedId);
        view.setZIndex(interaction.zIndex);
        view.setFrisbuyPostID(item.getThumbUrl());
        view.setScaleKoef(scaleKoef);
        ((QuestionInteraction)view).setQuestionFormParam(questionParam);
        // The base width is 235 units times the view scale, e.g. Math.round(235 × 2.7f) = 635. The
        // height starts out square.
        final int width = Math.round(235 * scaleKoef);
        int height = width;
        // renderInteraction returns the height the content needs, and that height is used for both
        // layout and positioning.
        int finalHeight = ((QuestionInteraction)view).renderInteraction(interaction, width, height);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, finalHeight));
        view.setX(X - (width - width * 100f / scale) / 2f);
        view.setY(Y - (finalHeight - finalHeight * 100f / scale) / 2f);
        view.setDefaultX(view.getX());
        view.setDefaultY(view.getY());
        Float rotate = interaction.rotate;
        if (rotate != null) {
          view.setRotation(rotate);
        }
      } else if (PollListView.pollTag.equals(interaction.type) && interaction.polls != null) {
        FormParams pollParam = new FormParams();
        PollListView pollView = new PollListView(context) {
          @Override
          public void registerAnswer(String out) {
            super.registerAnswer(out);
            // Forwards the chosen answer with the poll tag and ignores the boolean that comes
            // back.
            onAnswerSelected(PollListView.pollTag, out);
          }
        };
        pollView.setPos(i);
        pollView.setAppUid(appUid);
        pollView.setEmbedID(embedId);
        pollView.setZIndex(interaction.zIndex);
        pollView.setFrisbuyPostID(item.getThumbUrl());
        pollView.setOnlyOneSelect(onlyOneSelect);
        pollView.setScaleKoef(scaleKoef);
        pollView.setPollFormParam(pollParam);

        int itemLinesCount = interaction.polls.length;
        final int width = Math.round(235 * scaleKoef);
        // Estimated height is one row per poll option plus a caption row when there is a caption.
        // For example, with an item height of 40, a view scale of 2.7 and 3 options, it is 324
        // before the caption.
        float height = pollParam.itemHeight *  scaleKoef * itemLinesCount;
        if (StringUtils.isNotEmpty(interaction.caption)) height += pollParam.captionHeight * scaleKoef;
        int finalHeight = pollView.renderInteraction(interaction, width, Math.round(height));
        pollView.setX(X - (width - width * 100f / scale) / 2f);
        pollView.setY(Y - (finalHeight - finalHeight * 100f / scale) / 2f);
        pollView.setDefaultX(pollView.getX());
        pollView.setDefaultY(pollView.getY());
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(width, finalHeight);
        Float rotate = interaction.rotate;
        if (rotate != null) {
          pollView.setRotation(rotate);
        }
        pollView.setLayoutParams(viewParams);
        // pollView is never assigned to view, so it is added here, and continue skips the shared
        // addView below.
        planes.addView(pollView, findInsertIndex(this, planes, interaction.zIndex));
        continue;
      } else if (EmojiInteraction.emojiTag.equals(interaction.type) && interaction.emojis != null
          && interaction.emojis.length > 0) {
        EmojiParam emojiParam = new EmojiParam();

        view = new EmojiInteraction(context) {
          @Override
          public void onEmojiSelected(String emojiID, Emoji out) {
            super.onEmojiSelected(emojiID, out);
            // A pick is reported twice: first through onEmojiPicked with the emoji, then through
            // onAnswerSelected with its ID.
            onEmojiPicked(out, emojiID);
            onAnswerSelected(EmojiInteraction.emojiTag, emojiID);

          }
        };
        view.setPos(i);
        view.setAppUid(appUid);
        view.setEmbedID(embedId);
        view.setZIndex(interaction.zIndex);
        view.setFrisbuyPostID(item.getThumbUrl());
        view.setOnlyOneSelect(onlyOneSelect);
        view.setScaleKoef(scaleKoef);
        ((EmojiInteraction)view).setEmojiFormParam(emojiParam);

        int emojiCount = interaction.emojis.length;
        int emojiMargin = 10;
        // Width is scaleKoef × (100 − (n − 1) × 10) × n, and height is width / n. For example, 4
        // emojis at 2.7 give 2.7 × 70 × 4 = 756 by 189.
        int initEmojiCountX = Math.round(scaleKoef * (100f - (emojiCount - 1) * emojiMargin) * emojiCount);
        int width = initEmojiCountX;
        int height = width / interaction.emojis.length;
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(width, height);
        view.setX(X - (width - width * 100f / scale) / 2f);
        view.setY(Y - (height - height * 100f / scale) / 2f);
        view.setDefaultX(view.getX());
        view.setDefaultY(view.getY());
        Float rotate = interaction.rotate;
        if (rotate != null) {
          view.setRotation(rotate);
        }
        // Unlike the question view, the layout size is set before the emoji row is rendered.
        view.setLayoutParams(viewParams);
        ((EmojiInteraction)view).renderInteraction(interaction, width, height);
      } else {
        continue;
      }
      // Adds the question or emoji view at the position its zIndex calls for.
      planes.addView(view, findInsertIndex(this, planes, interaction.zIndex));
    }
  }

  /**
   * Fixed style values that replace whatever padding, text size and icon sizes the call-to-action
   * carried.
   */
  private void setupCallToActionStyle(CallToAction cta) {
    cta.paddingLeftRight = 16f;
    cta.paddingUpDown = 10f;
    cta.textSize = 12f;
    cta.iconWidth = 14f;
    cta.iconHeight = 14f;
    cta.spaceIconText = 10f;
  }
}
