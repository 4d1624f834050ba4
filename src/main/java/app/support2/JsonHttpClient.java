/*
 * Wraps an OkHttp client that posts request bodies and returns the response as a string, with
 * Jackson turning objects into JSON requests and JSON replies back into objects. The constructors
 * and factories differ only in their TLS setup: the defaults, a custom hostname verifier, or a
 * socket factory built from an SSLContext around one of the app's trust managers. The post methods
 * call one another in a chain, postForResult to postJson to postWithType to post, so status
 * handling lives only in post.
 */
package app.support2;

import app.tls.DualTrustManager;
import app.tls.IntermediateCaTrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class JsonHttpClient {
   /**
    * The charset in the media type makes OkHttp encode string bodies as UTF-8.
    */
   public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
   /**
    * Created on first JSON use and reused after that.
    */
   ObjectMapper mapper;
   OkHttpClient client;

   public JsonHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      this.client = (new OkHttpClient.Builder()).build();
   }

   public static JsonHttpClient createClient(KeyStore keyStore) {
      try {
         IntermediateCaTrustManager trustManager = new IntermediateCaTrustManager(keyStore, 1);

         SSLContext context = SSLContext.getInstance("TLS");
         TrustManager[] trustManagers = new TrustManager[]{trustManager};
         // Null key managers and a null SecureRandom select the provider defaults, so only the
         // trust manager is custom.
         context.init(null, trustManagers, null);
         SSLSocketFactory socketFactory = context.getSocketFactory();
         new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
               try {
                  session.getPeerCertificates();
                  return true;
               } catch (SSLPeerUnverifiedException e) {
                  throw new RuntimeException(e);
               }
            }
         };
         // OkHttp takes the same trust manager that backs the socket factory.
         return new JsonHttpClient(socketFactory, trustManager);
      } catch (Throwable thrown) {
         // Checked exceptions from the setup escape unwrapped although the method declares none;
         // the throw keyword only satisfies the compiler, since rethrowUnchecked never returns.
         throw rethrowUnchecked(thrown);
      }
   }

   public static JsonHttpClient createVerifyingClient(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      // Same setup as createClient with a different trust manager; checked exceptions are declared
      // rather than rethrown unchecked.
      DualTrustManager trustManager = new DualTrustManager(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      TrustManager[] trustManagers = new TrustManager[]{trustManager};
      context.init(null, trustManagers, null);
      SSLSocketFactory socketFactory = context.getSocketFactory();
      return new JsonHttpClient(socketFactory, trustManager);
   }

   /**
    * Returns an unexecuted Call, which the caller can run synchronously or asynchronously.
    */
   public Call newCall(Request request) {
      return this.client.newCall(request);
   }

   public String post(String url, RequestBody body) throws IOException {
      Request request = (new Request.Builder()).url(url).post(body).build();
      // execute blocks the calling thread until the response arrives.
      Response response = this.client.newCall(request).execute();
      // Any status outside 2xx becomes an IOException carrying the HTTP reason phrase, and the
      // body is left unread.
      if (!response.isSuccessful()) {
         throw new IOException("Fehler \"" + response.message() + "\"");
      } else {
         // string() buffers the whole body in memory and closes it.
         return response.body().string();
      }
   }

   public String postWithType(String url, String content, MediaType mediaType) throws IOException {
      return this.post(url, RequestBody.create(mediaType, content));
   }

   public String postJson(String url, Object value) throws IOException {
      if (this.mapper == null) {
         this.mapper = new ObjectMapper();
      }

      // Serializes value with Jackson's default settings.
      return this.postWithType(url, this.mapper.writeValueAsString(value), JSON_MEDIA_TYPE);
   }

   public <T> T postForResult(String url, Object value, Class<T> resultType) throws IOException {
      if (this.mapper == null) {
         this.mapper = new ObjectMapper();
      }

      String response = this.postJson(url, value);
      // A reply that does not map onto resultType makes readValue throw, after the POST itself has
      // succeeded.
      return this.mapper.readValue(response, resultType);
   }

   public JsonHttpClient(HostnameVerifier verifier) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      // Default TLS trust combined with a caller-supplied hostname check.
      this.client = (new OkHttpClient.Builder()).hostnameVerifier(verifier).build();
   }

   public JsonHttpClient(SSLSocketFactory socketFactory, X509TrustManager trustManager) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      this.client = (new OkHttpClient.Builder()).sslSocketFactory(socketFactory, trustManager).build();
   }

   public JsonHttpClient(SSLSocketFactory socketFactory, X509TrustManager trustManager, HostnameVerifier verifier) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      this.client = (new OkHttpClient.Builder()).sslSocketFactory(socketFactory, trustManager).hostnameVerifier(verifier).build();
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased, so any Throwable is thrown as it is; the RuntimeException return
      // type lets callers write throw rethrowUnchecked(...).
      throw (T) thrown;
   }
}
