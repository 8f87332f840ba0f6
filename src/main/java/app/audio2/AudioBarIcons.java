/*
 * Builds the list of ImageSpan icons for the audio bar from forty drawables, audiobar_mini_01
 * through audiobar_mini_40, kept in that order. addAllIcons asks createSpan for each drawable,
 * which resolves and sizes it through ButtonTinter, and addIfPresent drops any that could not be
 * resolved. The caller owns the list: it is filled in place only when it is empty, so the same
 * list can be handed in repeatedly and is built just once.
 */
package app.audio2;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import java.util.ArrayList;


import app.util2.ButtonTinter;

public final class AudioBarIcons
{
  /**
   * Single shared instance; the class holds no state of its own, so every caller uses this one
   * object.
   */
  public static final AudioBarIcons INSTANCE = new AudioBarIcons();


  private AudioBarIcons() { }


  /**
   * Skips null spans so a missing drawable shortens the list instead of leaving a null entry;
   * every later icon then sits one index lower.
   */
  private final void addIfPresent(final ImageSpan span, final ArrayList<ImageSpan> list)
  {
    if (span != null)
    {
      list.add(span);
    }
  }


  /**
   * Needs MainApplication.getInstance() to be set up, since the drawable is resolved against it.
   * Returns null when ButtonTinter yields no drawable for resId.
   */
  private final ImageSpan createSpan(int resId)
  {
    final MainApplication instance = MainApplication.getInstance();

    final Drawable drawable = ButtonTinter.getDrawable(resId, instance);
    if (drawable != null)
    {
      // ImageSpan sizes itself from these bounds, so each icon is drawn narrower than its
      // intrinsic width at full intrinsic height: an intrinsic width of 100 gives 100 * 0.74 =
      // 74.0 before DpConverter.round.
      drawable.setBounds(
        0,
        0,
        Math.round(drawable.getIntrinsicWidth() * 0.74f),
        drawable.getIntrinsicHeight());

      return new ImageSpan(drawable);
    }
    return null;
  }


  public final ArrayList<ImageSpan> addAllIcons(ArrayList<ImageSpan> resultList)
  {
    // A non-empty list is returned untouched, even if it was only partly filled, so repeated calls
    // never add duplicates.
    if (resultList.isEmpty())
    {
      addIfPresent(createSpan(R.drawable.audiobar_mini_01), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_02), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_03), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_04), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_05), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_06), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_07), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_08), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_09), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_10), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_11), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_12), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_13), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_14), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_15), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_16), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_17), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_18), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_19), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_20), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_21), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_22), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_23), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_24), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_25), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_26), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_27), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_28), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_29), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_30), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_31), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_32), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_33), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_34), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_35), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_36), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_37), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_38), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_39), resultList);
      addIfPresent(createSpan(R.drawable.audiobar_mini_40), resultList);
    }

    // The same list object that was passed in is returned, now holding up to forty spans.
    return resultList;
  }
}
