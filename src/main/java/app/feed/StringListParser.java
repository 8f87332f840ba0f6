package app.feed;

public abstract class StringListParser extends PrefsBase {
   protected StringListParser() {
      super(null, null);
   }

   /**
    * An empty string gives null rather than an empty array.
    */
   public static String[] splitValues(final CharSequence value) {
      if ("".equals(value)) {
         return null;
      }
      return ((String) value).split("OV=I=XseparatorX=I=VO");
   }
}
