/*
 * Mutable holder for a request's boolean flag, tag array and item list; each setter stores the
 * reference it is given and each getter returns it.
 */
package app.feed;

import java.util.List;

public final class FeedRequest {
   private boolean flag;

   private String[] tags;

   private List items;

   public final boolean isFlag() {
      return flag;
   }

   public final String[] getTags() {
      return tags;
   }

   public final List getItems() {
      return items;
   }

   public final void setFlag(final boolean flag) {
      this.flag = flag;
   }

   public final void setTags(final String[] tags) {
      this.tags = tags;
   }

   public final void setItems(final List items) {
      this.items = items;
   }
}
