/*
 * Wraps one HttpURLConnection as a two-argument Kotlin function that writes a request header, with
 * the fixed mode choosing between replacing the header and adding to it.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.HttpURLConnection;

public final class RequestHeaderSetter extends Lambda implements Function2 {
   // 0 replaces the header value, 1 appends another value to it
   public final int mode;
   /**
    * Held as Object and cast on each call, so a non-HttpURLConnection fails with
    * ClassCastException only when invoked.
    */
   public final Object connection;

   public RequestHeaderSetter(int mode, Object connection) {
      super(2);
      this.mode = mode;
      this.connection = connection;
   }

   @Override
   public final Object invoke(Object keyArg, Object valueArg) {
      if (mode != 0) {
         if (mode != 1) {
            // Any mode other than 0 or 1 fails here.
            throw new NullPointerException();
         }
         String key = (String) keyArg;
         String value = (String) valueArg;
         // A null key or value throws here, before the connection is touched.
         Intrinsics.checkNotNullParameter(key, "key");
         Intrinsics.checkNotNullParameter(value, "value");
         ((HttpURLConnection) this.connection).addRequestProperty(key, value);
         return Unit.INSTANCE;
      }
      String key = (String) keyArg;
      String values = (String) valueArg;
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(values, "values");
      ((HttpURLConnection) this.connection).setRequestProperty(key, values);
      return Unit.INSTANCE;
   }
}
