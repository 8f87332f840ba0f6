/*
 * Callbacks an article list reports to: item, link, header and footer clicks, retry, load-more and
 * view binding.
 */
package app.audio2;

import androidx.recyclerview.widget.RecyclerView;

import app.playlist.AudioPlaylistItem;

public interface ArticleListListener
{
  void onItemClick(AudioPlaylistItem item);
  void onLinkClick(String url);
  void onRetry();
  void onBindViewHolder(RecyclerView.ViewHolder holder);
  void onLoadMore();
  void onHeaderClick();
  void onFooterClick();
}
