package app.auto;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import urls.UrlWrapper;

public final class AutoUrlBuilder {
  public static final AutoUrlBuilder INSTANCE = new AutoUrlBuilder();
  
  public final List<String> composeUrls(String parentId, UrlWrapper urlWrapper) {
    int page = 0;
    String cleanedParentId = parentId;
    Intrinsics.f(parentId, "parentId");
    Intrinsics.f(urlWrapper, "urlWrapper");
    if (StringsKt.H(parentId, "_page_", false, 2, null)) {
      try {
        List<String> pageSplit = StringsKt.p0(parentId, new String[] { "_page_" }, false, 0, 6, null);
        cleanedParentId = pageSplit.get(0);
        page = Integer.parseInt(pageSplit.get(1));
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing page postfix in parentId " + parentId + ": " + ex.getLocalizedMessage());
        page = 0;
      } 
    } else {
      page = 0;
    } 
    if (Intrinsics.a(cleanedParentId, "current")) {
      String shortArticlesAndClipsUrl = urlWrapper.getClipsUrl();
      String longArticlesAndClipsUrl = urlWrapper.getTtsArticlesUrl();
      String shortUrl = shortArticlesAndClipsUrl + "pagesize10/cursor1/";
      String longUrl = longArticlesAndClipsUrl + "pagesize20/cursor1/";
      Log.d("logging_audio_auto", "composing android auto urls for current clips and tts articles: " + shortUrl + ", " + longUrl);
      return CollectionsKt.l(shortUrl, longUrl);
    }
    if (Intrinsics.a(cleanedParentId, "podcasts")) {
      String podcastsUrl = urlWrapper.getPodcastsUrl();
      if (page > 0)
        podcastsUrl = podcastsUrl + "pagesize100/cursor" + page + "/"; 
      Log.d("logging_audio_auto", "composing android auto url for podcasts: " + podcastsUrl);
      return CollectionsKt.d(podcastsUrl);
    } 
    if (Intrinsics.a(cleanedParentId, "periodicals")) {
      String periodicalsUrl = urlWrapper.getPeriodicalsUrl();
      if (page > 0)
        periodicalsUrl = periodicalsUrl + "pagesize100/cursor" + page + "/"; 
      Log.d("logging_audio_auto", "composing android auto url for periodicals: " + periodicalsUrl);
      return CollectionsKt.d(periodicalsUrl);
    } 
    if (StringsKt.C(cleanedParentId, "podcast_", false, 2, null))
      try {
        List<String> podcastSplit = StringsKt.p0(cleanedParentId, new String[] { "podcast_" }, false, 0, 6, null);
        String podcastId = podcastSplit.get(1);
        String podcastsClipsUrl = urlWrapper.getPodcastsUrl() + podcastId;
        String podcastsClipsUrl2 = podcastsClipsUrl + "/clips/";
        if (page > 0)
          podcastsClipsUrl2 = podcastsClipsUrl2 + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single podcast's clips: " + podcastsClipsUrl2);
        return CollectionsKt.d(podcastsClipsUrl2);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing podcast ID in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (StringsKt.C(cleanedParentId, "periodical_", false, 2, null))
      try {
        List<String> periodicalSplit = StringsKt.p0(cleanedParentId, new String[] { "_" }, false, 0, 6, null);
        String periodicalId = periodicalSplit.get(1);
        String volumeId = periodicalSplit.get(2);
        String periodicalsIssuesUrl = StringsKt.y(StringsKt.y(urlWrapper.getPeriodicalIssuesUrl(), "%1s", periodicalId, false, 4, null), "%2s", volumeId, false, 4, null);
        if (page > 0)
          periodicalsIssuesUrl = periodicalsIssuesUrl + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single periodical's volume's issues: " + periodicalsIssuesUrl);
        return CollectionsKt.d(periodicalsIssuesUrl);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing periodical or volume in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (StringsKt.C(cleanedParentId, "issue_", false, 2, null))
      try {
        List<String> issueSplit = StringsKt.p0(cleanedParentId, new String[] { "issue_" }, false, 0, 6, null);
        String issueId = issueSplit.get(1);
        String clipsUrl = StringsKt.y(urlWrapper.getIssueClipsUrl(), "%1s", issueId, false, 4, null);
        if (page > 0)
          clipsUrl = clipsUrl + "pagesize100/cursor" + page + "/"; 
        Log.d("logging_audio_auto", "composing android auto url for a single issue's clips: " + clipsUrl);
        return CollectionsKt.d(clipsUrl);
      } catch (Exception ex) {
        Log.e("logging_audio_auto", "Exception when parsing issue ID in cleaned parentId " + cleanedParentId + ": " + ex.getLocalizedMessage());
      }  
    if (Intrinsics.a(cleanedParentId, "latest_issues")) {
      String latestIssuesUrl = urlWrapper.getLatestIssuesUrl() + "pagesize2/cursor1/";
      Log.d("logging_audio_auto", "composing android auto url for the latest issues: " + latestIssuesUrl);
      return CollectionsKt.d(latestIssuesUrl);
    } 
    return CollectionsKt.d("");
  }

  private AutoUrlBuilder() {}
}
