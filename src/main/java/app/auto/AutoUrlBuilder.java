/*
 * Maps a browse-tree parent id to the list of catalogue URLs to fetch for it. An optional
 * "_page_N" suffix is stripped first and becomes a paging segment. The remaining id is then
 * matched against fixed names (current, podcasts, periodicals) and prefixed forms (podcast_,
 * periodical_, issue_), then latest_issues, in that order; the first match returns. Base URLs come
 * from the UrlWrapper. Ids that match nothing, or whose prefixed form fails to parse, yield a
 * one-element list holding an empty string rather than an empty list.
 */
package app.auto;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.url.UrlWrapper;

public final class AutoUrlBuilder {
  public static final AutoUrlBuilder INSTANCE = new AutoUrlBuilder();
  
  /**
   * Returns one URL for every id except "current", which yields two. Page 0 adds no paging
   * segment; a positive page N appends "pagesize100/cursorN/", e.g. "podcasts_page_3" gives the
   * podcasts URL plus "pagesize100/cursor3/".
   */
  public final List<String> composeUrls(String parentId, UrlWrapper urlWrapper) {
    int page = 0;
    String cleanedParentId = parentId;
    Intrinsics.checkNotNullParameter(parentId, "parentId");
    Intrinsics.checkNotNullParameter(urlWrapper, "urlWrapper");
    if (StringsKt.contains(parentId, "_page_", false)) {
      try {
        // The part before the first marker becomes the id and the part after it the page number.
        // cleanedParentId is assigned before parsing, so "podcasts_page_x" still leaves the id as
        // "podcasts", with page reset to 0.
        List<String> pageSplit = StringsKt.split(parentId, new String[] { "_page_" }, false, 0);
        cleanedParentId = pageSplit.get(0);
        page = Integer.parseInt(pageSplit.get(1));
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing page postfix in parentId " + parentId + ": " + ex.getLocalizedMessage());
        page = 0;
      } 
    } else {
      page = 0;
    } 
    // Ignores any page and always requests the first cursor: ten short items, then twenty long
    // ones, in that order.
    if (Intrinsics.areEqual(cleanedParentId, "current")) {
      String shortArticlesAndClipsUrl = urlWrapper.getClipsUrl();
      String longArticlesAndClipsUrl = urlWrapper.getTtsArticlesUrl();
      String shortUrl = shortArticlesAndClipsUrl + "pagesize10/cursor1/";
      String longUrl = longArticlesAndClipsUrl + "pagesize20/cursor1/";
      Log.d("logging_audio_auto", "composing android auto urls for current clips and tts articles: " + shortUrl + ", " + longUrl);
      return CollectionsKt.listOf(shortUrl, longUrl);
    }
    if (Intrinsics.areEqual(cleanedParentId, "podcasts")) {
      String podcastsUrl = urlWrapper.getPodcastsUrl();
      if (page > 0)
        podcastsUrl = podcastsUrl + "pagesize100/cursor" + page + "/"; 
      Log.d("logging_audio_auto", "composing android auto url for podcasts: " + podcastsUrl);
      return CollectionsKt.listOf(podcastsUrl);
    } 
    if (Intrinsics.areEqual(cleanedParentId, "periodicals")) {
      String periodicalsUrl = urlWrapper.getPeriodicalsUrl();
      if (page > 0)
        periodicalsUrl = periodicalsUrl + "pagesize100/cursor" + page + "/"; 
      Log.d("logging_audio_auto", "composing android auto url for periodicals: " + periodicalsUrl);
      return CollectionsKt.listOf(periodicalsUrl);
    } 
    if (StringsKt.startsWith(cleanedParentId, "podcast_", false))
      try {
        // Splitting "podcast_abc" on the prefix yields ["", "abc"], so index 1 is the id and the
        // URL becomes the podcasts URL followed by "abc/clips/".
        List<String> podcastSplit = StringsKt.split(cleanedParentId, new String[] { "podcast_" }, false, 0);
        String podcastId = podcastSplit.get(1);
        String podcastsClipsUrl = urlWrapper.getPodcastsUrl() + podcastId;
        String podcastsClipsUrl2 = podcastsClipsUrl + "/clips/";
        if (page > 0)
          podcastsClipsUrl2 = podcastsClipsUrl2 + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single podcast's clips: " + podcastsClipsUrl2);
        return CollectionsKt.listOf(podcastsClipsUrl2);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing podcast ID in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (StringsKt.startsWith(cleanedParentId, "periodical_", false))
      try {
        // "periodical_12_3" splits into periodical id "12" and volume id "3". A missing volume
        // throws, is logged below, and the id falls through to the later checks.
        List<String> periodicalSplit = StringsKt.split(cleanedParentId, new String[] { "_" }, false, 0);
        String periodicalId = periodicalSplit.get(1);
        String volumeId = periodicalSplit.get(2);
        // The markers are replaced as literal text, not through format rules.
        String periodicalsIssuesUrl = StringsKt.replace(StringsKt.replace(urlWrapper.getPeriodicalIssuesUrl(), "%1s", periodicalId, false), "%2s", volumeId, false);
        if (page > 0)
          periodicalsIssuesUrl = periodicalsIssuesUrl + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single periodical's volume's issues: " + periodicalsIssuesUrl);
        return CollectionsKt.listOf(periodicalsIssuesUrl);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing periodical or volume in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (StringsKt.startsWith(cleanedParentId, "issue_", false))
      try {
        List<String> issueSplit = StringsKt.split(cleanedParentId, new String[] { "issue_" }, false, 0);
        String issueId = issueSplit.get(1);
        String clipsUrl = StringsKt.replace(urlWrapper.getIssueClipsUrl(), "%1s", issueId, false);
        if (page > 0)
          clipsUrl = clipsUrl + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single issue's clips: " + clipsUrl);
        return CollectionsKt.listOf(clipsUrl);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing issue ID in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (Intrinsics.areEqual(cleanedParentId, "latest_issues")) {
      // Fixed to two entries from the first cursor, whatever page was given.
      String latestIssuesUrl = urlWrapper.getLatestIssuesUrl() + "pagesize2/cursor1/";
      Log.d("logging_audio_auto", "composing android auto url for the latest issues: " + latestIssuesUrl);
      return CollectionsKt.listOf(latestIssuesUrl);
    } 
    return CollectionsKt.listOf("");
  }

  private AutoUrlBuilder() {}
}
