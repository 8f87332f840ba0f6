/*
 * Turns an integer billing result code into a localized title and an HTML-ready description, both
 * read from the app's string resources. The two lookups use the same code grouping, so a code
 * always yields a title and description from the same family. Unknown codes fall back to the
 * general error strings.
 */
package billing;

import android.content.Context;

import de.android.elffreunde.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class BillingErrors {
   public static final BillingErrors INSTANCE = new BillingErrors();

   private BillingErrors() {
   }

   /**
    * Picks the description resource for the code, then rewrites its line breaks so the text can be
    * placed into HTML markup.
    */
   public final String getErrorDescription(Context context, int code) {
      Intrinsics.checkNotNullParameter(context, "context");
      String description;
      // Codes -3, -1, 2 and 3 share the connection message, and 5 and 6 share the general message;
      // keep this grouping identical to getErrorTitle so a title and its description always match.
      switch(code) {
      case -3:
      case -1:
      case 2:
      case 3:
         description = context.getString(R.string.billing_connection_error_description);
         break;
      case -2:
         description = context.getString(R.string.billing_not_supported_error_description);
         break;
      case 4:
         description = context.getString(R.string.billing_item_unavailable_error_description);
         break;
      case 5:
      case 6:
         description = context.getString(R.string.billing_general_error_description);
         break;
      case 7:
         description = context.getString(R.string.billing_item_already_owned_error_description);
         break;
      case 8:
         description = context.getString(R.string.billing_item_not_owned_error_description);
         break;
      default:
         description = context.getString(R.string.billing_general_error_description);
      }

      // getString yields a non-null string, so this check only guards the replace call below.
      Intrinsics.checkNotNull(description);
      // Every newline becomes a break tag, so a two-line resource "A\nB" comes back as "A<br>B".
      return (new Regex("\n")).replace(description, "<br>");
   }

   /**
    * Mirrors getErrorDescription's case grouping but returns the plain title with no line-break
    * rewriting.
    */
   public final String getErrorTitle(Context context, int code) {
      Intrinsics.checkNotNullParameter(context, "context");
      String title;
      switch(code) {
      case -3:
      case -1:
      case 2:
      case 3:
         title = context.getString(R.string.billing_connection_error_title);
         break;
      case -2:
         title = context.getString(R.string.billing_not_supported_error_title);
         break;
      case 4:
         title = context.getString(R.string.billing_item_unavailable_error_title);
         break;
      case 5:
      case 6:
         title = context.getString(R.string.billing_general_error_title);
         break;
      case 7:
         title = context.getString(R.string.billing_item_already_owned_error_title);
         break;
      case 8:
         title = context.getString(R.string.billing_item_not_owned_error_title);
         break;
      default:
         title = context.getString(R.string.billing_general_error_title);
      }

      Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
      return title;
   }
}
