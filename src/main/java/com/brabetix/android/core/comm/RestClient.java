/*
 * Builds and sends HTTP requests to the sync server through HttpURLConnection and turns the
 * replies into parsed objects. A caller creates an instance, which usually pre-fills device, app,
 * generation and time-zone parameters. The caller then adds parameters and headers and calls
 * Execute with a method and a ServerActionEnum; the action chooses both the URL in formUrl and the
 * parser in parseResponse. Execute keeps the connection, response code and message in fields, so
 * the response getters must be called afterwards on the same instance. Each request first installs
 * any proxy credentials as the process-wide default Authenticator.
 */
package com.brabetix.android.core.comm;

import android.util.Log;

import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.Config;
import com.brabetix.android.core.config.CommonConfig;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class RestClient {
  private static final String DEBUG_TAG = "RestClient";
  public static final String RESPONSE_TAG = "Server response";
  /**
   * Both values are in milliseconds: 30 s to connect and 60 s between reads.
   */
  private static final int connectionTimeout = 30000;
  private static final int socketTimeout = 60000;

  /**
   * Kept in insertion order, and that order is the order in the query string. Duplicate names are
   * kept and all of them are sent.
   */
  private ArrayList<NameValuePair> params;
  private ArrayList<NameValuePair> headers;
  /**
   * The last connection opened by Execute or ExecuteRaw. The response getters and abortRequest use
   * it; it is null until the first request.
   */
  private HttpURLConnection connection;

  private String url;
  /**
   * An optional override of the base URL. When it is null, formUrl falls back to the configured
   * server URL.
   */
  public String serverUrl;

  private int responseCode;
  private String message;
  /**
   * Set only by Execute; getResponseParsed uses it to choose a parser. ExecuteRaw leaves the
   * previous value in place.
   */
  private ServerActionEnum action;
  private CommonConfig mConfig;

  /**
   * Precondition: a request has completed. Before the first Execute, connection is null and this
   * throws NullPointerException.
   */
  public InputStream getResponseInputStream() throws IllegalStateException, IOException {
    // For an error status (such as 403) HttpURLConnection gives the body only through getErrorStream.
    InputStream error = responseCode >= 400 ? connection.getErrorStream() : null;
    return error != null ? error : connection.getInputStream();
  }

  /**
   * Reads the whole body as text. convertStreamToString has already closed the stream before the
   * close below.
   */
  public String getResponseString() throws IllegalStateException, IOException {
    InputStream is = getResponseInputStream();
    String result = convertStreamToString(is);
    is.close();
    return result;
  }

  /**
   * A 403 body is read as a server error object, and a JSON failure there yields null. Any other
   * status is parsed according to the action from the last Execute; actions without a parser also
   * give null.
   */
  public Object getResponseParsed() throws IllegalStateException, IOException {
    Object o = null;
    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
    {
      try {
        o = SPJsonReader.parseServerError(getResponseString());
      } catch (JSONException e) {
      }
    } else
      o = parseResponse(getResponseString(), action);
    return o;
  }

  public String getErrorMessage() {
    return message;
  }

  public int getResponseCode() {
    return responseCode;
  }

  /**
   * Adds the generic parameters using the generation currently stored for the app.
   */
  public RestClient(CommonConfig config, SpDbHelper dbHandler) {
    mConfig = config;
    params = new ArrayList<NameValuePair>();
    headers = new ArrayList<NameValuePair>();
    addGenericParams(dbHandler, BrabetixApplication.getGeneration(dbHandler));
  }

  /**
   * Starts with empty parameters and headers and adds no generic ones, whatever the flag holds, so
   * the caller must supply every field.
   */
  public RestClient(CommonConfig config, SpDbHelper dbHandler, boolean registration) {
    mConfig = config;
    params = new ArrayList<NameValuePair>();
    headers = new ArrayList<NameValuePair>();
  }

  /**
   * Like the first constructor, but the caller chooses the generation value sent with the request.
   */
  public RestClient(CommonConfig config, SpDbHelper dbHandler, long generation) {
    mConfig = config;
    params = new ArrayList<NameValuePair>();
    headers = new ArrayList<NameValuePair>();
    addGenericParams(dbHandler, generation);
  }

  private void addGenericParams(SpDbHelper dbHandler) {
    addGenericParams(dbHandler, BrabetixApplication.getGeneration(dbHandler));
  }

  /**
   * Appends the fields sent with each standard request. They come first in the query because later
   * AddParam calls append after them.
   */
  private void addGenericParams(SpDbHelper dbHandler, long generation) {
    AddParam("ssn", BrabetixApplication.getSimSerial(dbHandler));
    AddParam("dbType", mConfig.getDbType());
    AddParam("dbVersion", "1.0.1");

    AddParam("appVersion", mConfig.getAppVersion());
    AddParam("clientType", mConfig.getClientType());
    AddParam("putnikDate", DateTimeUtil.toISODateTime(null));
    AddParam("generation", String.valueOf(generation));

    // negated zone offset including daylight saving, in minutes
    int offsetInMinutes = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
        + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 60000;
    // Worked example: in UTC+1 during daylight saving, ZONE_OFFSET is 3,600,000 ms and DST_OFFSET
    // is 3,600,000 ms, giving 7,200,000 / 60,000 = 120 minutes, which is sent as "-120".
    AddParam("timezoneOffset", String.valueOf(0 - offsetInMinutes));
  }

  /**
   * Appends the pair without replacing an earlier one of the same name. A null value becomes "" in
   * a POST body, but makes URLEncoder.encode throw NullPointerException on GET.
   */
  public void AddParam(String name, String value) {
    params.add(new BasicNameValuePair(name, value));
  }

  public void AddHeader(String name, String value) {
    headers.add(new BasicNameValuePair(name, value));
  }

  public enum RequestMethod {
    GET, POST
  };

  /**
   * Returns the HTTP status on success and -2 when connecting or reading the status fails. For
   * POST it returns -1 if memory runs out while writing the body, and in that case no request is
   * sent.
   */
  public int Execute(RequestMethod method, ServerActionEnum serverAction) throws Exception {
    this.action = serverAction;
    // The URL is resolved from the action before the proxy check and before any connection is
    // opened.
    this.url = formUrl(action);
    int retVal = -1;
    checkIfProxyAvailable();

    switch (method) {
    case GET: {
      // Only values are URL-encoded here, not names. Example: params a=1 and b="x y" give
      // "?a=1&b=x+y".
      String combinedParams = "";
      if (!params.isEmpty()) {
        combinedParams += "?";
        for (NameValuePair p : params) {
          String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
          // After the "?" the length is 1, so the first pair is added without a leading "&" and
          // every later pair gets one.
          if (combinedParams.length() > 1) {
            combinedParams += "&" + paramString;
          } else {
            combinedParams += paramString;
          }
        }
      }

      URL urlReal = new URL(url + combinedParams);
      connection = (HttpURLConnection) urlReal.openConnection();
      connection.setRequestMethod("GET");

      for (NameValuePair h : headers) {
        connection.setRequestProperty(h.getName(), h.getValue());
      }

      // Timeouts for GET are applied inside executeRequest before it connects.
      retVal = executeRequest(connection);
      break;
    }
    case POST: {
      URL urlReal = new URL(url);
      connection = (HttpURLConnection) urlReal.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);

      for (NameValuePair h : headers) {
        connection.setRequestProperty(h.getName(), h.getValue());
      }

      if (!params.isEmpty()) {
        // The list's text form "[a=1, b=2]" is logged as "[a=1&b=2]" to look like a query string.
        if (mConfig.isDebug()) {
          Log.d(DEBUG_TAG,
              "requesting (" + action.toString() + " on url: " + url + "): "
                  + params.toString().replace(", ", "&"));
        }
        // These must be set before getOutputStream, because opening the body stream starts the
        // connection; executeRequest sets them again afterwards.
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(socketTimeout);
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        // a hack just for case where we don't have enough memory
        try {
          writer.write(getQuery(params));
        } catch (java.lang.OutOfMemoryError ex) {
          writer.close();
          os.close();
          BrabetixApplication.isOutOfMemoryException = true;
          CommonFunctions.sendSplunkException(new Exception("Handled: OOM when writing photo!"));
          return -1;
        }
        writer.flush();
        writer.close();
        os.close();
      }

      retVal = executeRequest(connection);
      break;
    }
    default:
      break;
    }
    return retVal;
  }

  /**
   * Sends to the URL exactly as given, with no action, so getResponseParsed afterwards uses
   * whatever action the last Execute set. The POST branch has no debug log and no out-of-memory
   * handling.
   */
  public int ExecuteRaw(RequestMethod method, String urlInput) throws Exception {
    this.url = urlInput;
    int retVal = -1;
    checkIfProxyAvailable();

    switch (method) {
    case GET: {
      String combinedParams = "";
      if (!params.isEmpty()) {
        combinedParams += "?";
        for (NameValuePair p : params) {
          String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
          if (combinedParams.length() > 1) {
            combinedParams += "&" + paramString;
          } else {
            combinedParams += paramString;
          }
        }
      }

      URL urlReal = new URL(url + combinedParams);
      connection = (HttpURLConnection) urlReal.openConnection();
      connection.setRequestMethod("GET");

      for (NameValuePair h : headers) {
        connection.setRequestProperty(h.getName(), h.getValue());
      }

      retVal = executeRequestRaw(connection);
      break;
    }
    case POST: {
      URL urlReal = new URL(url);
      connection = (HttpURLConnection) urlReal.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);

      for (NameValuePair h : headers) {
        connection.setRequestProperty(h.getName(), h.getValue());
      }

      // The timeouts are only applied in executeRequestRaw, after the body has already been
      // written.
      if (!params.isEmpty()) {
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));

        writer.flush();
        writer.close();
        os.close();
      }
      retVal = executeRequestRaw(connection);
      break;
    }
    default:
      break;
    }

    return retVal;
  }

  /**
   * Sets timeouts, connects and records the status and message in fields. Any IOException,
   * timeouts included, disconnects the request, goes to the exception handler and returns -2;
   * responseCode and message then keep their values from the previous request.
   */
  private int executeRequest(HttpURLConnection request) {
    request.setConnectTimeout(connectionTimeout);
    request.setReadTimeout(socketTimeout);

    try {
      request.connect();
      // This call blocks until the status line arrives or the read timeout expires.
      responseCode = request.getResponseCode();
      message = request.getResponseMessage();

      if (mConfig.isDebug()) {
        Log.d(DEBUG_TAG, "response code: " + String.valueOf(responseCode));
        Log.d(DEBUG_TAG, "message: " + message);
      }

      connection = request;
      return responseCode;
    } catch (SocketTimeoutException e) {
      request.disconnect();
      BrabetixApplication.getExceptionHandler().handle(e);
    } catch (IOException e) {
      request.disconnect();
      BrabetixApplication.getExceptionHandler().handle(e);
    }
    return -2;
  }

  /**
   * Does the same as executeRequest with a single IOException catch, which also covers
   * SocketTimeoutException.
   */
  private int executeRequestRaw(HttpURLConnection request) {
    request.setConnectTimeout(connectionTimeout);
    request.setReadTimeout(socketTimeout);

    try {
      request.connect();
      responseCode = request.getResponseCode();
      message = request.getResponseMessage();

      if (mConfig.isDebug()) {
        Log.d(DEBUG_TAG, "response code: " + String.valueOf(responseCode));
        Log.d(DEBUG_TAG, "message: " + message);
      }

      connection = request;
      return responseCode;
    } catch (IOException e) {
      request.disconnect();
      BrabetixApplication.getExceptionHandler().handle(e);
      return -2;
    }
  }

  /**
   * Reads the stream line by line with the platform default charset. Every line ending becomes
   * "\n" and a final newline is added, so "a\r\nb" turns into "a\nb\n". On IOException it returns
   * the text read so far. On OutOfMemoryError it returns "{}" so JSON parsers get an empty object.
   * The stream is always closed.
   */
  public static String convertStreamToString(InputStream is) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
    StringBuilder sb = new StringBuilder();

    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      BrabetixApplication.getExceptionHandler().handle(e);
    } catch (OutOfMemoryError e) {
      BrabetixApplication.getExceptionHandler().handle(e);
      BrabetixApplication.isOutOfMemoryException = true;
      CommonFunctions.sendSplunkException(new Exception("Handled: That OOM when syncing."));
      return "{}";
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        BrabetixApplication.getExceptionHandler().handle(e);
      }
    }
    return sb.toString();
  }

  /**
   * Most actions append a fixed path to the base server. READ_SERVER_URL ignores the server and
   * uses the provisioning URL. Actions not listed, such as READ_MORE, fall through to "/read".
   */
  private String formUrl(ServerActionEnum action) {
    String finalUrl = null;
    String server = serverUrl;
    if (server == null) {
      server = mConfig.getServerUrl();
    }

    switch (action) {
    case INIT:
      finalUrl = server + "/init";
      break;
    case ACTIVATE:
      finalUrl = server + "/activate";
      break;
    case ACTIVATE_BY_DEEP_LINK:
      finalUrl = server + "/activateByDeepLinking";
      break;
    case GUEST:
      finalUrl = server + "/signInAsGuest";
      break;
    case READ:
      finalUrl = server + "/read";
      break;
    case WRITE:
      finalUrl = server + "/write";
      break;
    case PLAN_OBILASKA:
      finalUrl = server + "/GetPlanObilaska";
      break;
    case CONFIRM_TRANSFER:
      finalUrl = server + "/ConfirmTransfer";
      break;
    case ADHOC_CJENIK:
      finalUrl = server + "/readAdHoc";
      break;
    case HISTORY:
      finalUrl = server + "/historyver2";
      break;
    case REGISTER_GCM:
      finalUrl = server + "/RegisterDevice";
      break;
    case BREADCRUMB:
      finalUrl = server + "/Breadcrumb";
      break;
    case JIR:
      finalUrl = server + "/Jir";
      break;
    case WRITE_PLAN_OBILASKA:
      finalUrl = server + "/SetPlanObilaska";
      break;
    case NEARBY_PLACES:
      finalUrl = server + "/nearLocations";
      break;
    case NEARBY_PLACES_DETAILS:
      finalUrl = server + "/nearLocationDetails";
      break;
    case STORAGE:
      finalUrl = server + "/StanjeSkladista";
      break;
    case READ_CJENIK_KUPAC:
      finalUrl = server + "/CjenikDownload";
      break;
    case READ_CJENIK_GRUPA_RABAT:
      finalUrl = server + "/CjenikAsortimanskiRabat";
      break;
    case READ_SERVER_URL:
      finalUrl = Config.getProvisioningServerUrl();
      break;
    case SEND_EMAIL:
      finalUrl = server + "/SendEmail";
      break;
    case SEND_SUMMARY_EMAIL:
      finalUrl = server + "/SendReportByEmail";
      break;
    case SEND_REGISTRATION_DATA:
      finalUrl = server + "/RegisterPersonalAccount";
      break;
    case PERSONAL_RESET_PASSWORD:
      // No "/" is inserted here, so the personal server URL must already end with a separator.
      finalUrl = Config.getPersonalServerUrl() + "PersonalResetPassword";
      break;
    case PERSONAL_GET_LOGIN_URL:
      finalUrl = Config.getPersonalServerUrl() + "PersonalGetLoginLink";
      break;
    case PERSONAL_UPDATE_ACCOUNT:
      finalUrl = server + "/UpdatePersonalInfo";
      break;
    default:
      finalUrl = server + "/read";
      break;
    }
    return finalUrl;
  }

  /**
   * Several actions share one parser. Actions with no case here, such as REGISTER_GCM or
   * ADHOC_CJENIK, give null. Some actions parsed here, such as READ_MORE, reach the server through
   * the "/read" default in formUrl.
   */
  private Object parseResponse(String result, ServerActionEnum action) {
    Object o;
    switch (action) {
    case INIT:
    case ACTIVATE:
    case ACTIVATE_BY_DEEP_LINK:
    case GUEST:
      o = SPJsonReader.parseActivate(result);
      break;
    case READ:
    case READ_CJENIK_KUPAC:
    case READ_CJENIK_GRUPA_RABAT:
      o = SPJsonReader.parseREAD(result);
      break;
    case WRITE:
    case BREADCRUMB:
    case SEND_EMAIL:
      o = SPJsonReader.parseWRITE(result);
      break;
    case PLAN_OBILASKA:
      o = SPJsonReader.parsePLAN_OBILASKA(result);
      break;
    case CONFIRM_TRANSFER:
      o = SPJsonReader.parseConfirmTransfer(result);
      break;
    case HISTORY:
    case READ_MORE_PRICESCAN:
      o = SPJsonReader.parseHISTORY(result);
      break;
    case JIR:
      o = SPJsonReader.parseJIR(result);
      break;
    case WRITE_PLAN_OBILASKA:
      o = SPJsonReader.parseWritePlanObilaska(result);
      break;
    case NEARBY_PLACES:
      o = SPJsonReader.parseNearbyPlacesList(result);
      break;
    case NEARBY_PLACES_DETAILS:
      o = SPJsonReader.parseNearbyPlaces(result);
      break;
    case STORAGE:
      o = SPJsonReader.parseSkladisteRead(result);
      break;
    case READ_SERVER_URL:
      o = SPJsonReader.parseProvisioningResponse(result);
      break;
    case SEND_SUMMARY_EMAIL:
      o = SPJsonReader.parseSendSummaryReportByEmail(result);
      break;
    case SEND_REGISTRATION_DATA:
      o = SPJsonReader.parseRegistrationData(result);
      break;
    case PERSONAL_RESET_PASSWORD:
      o = SPJsonReader.parsePersonalForgotPasswordResponse(result);
      break;
    case PERSONAL_GET_LOGIN_URL:
      o = SPJsonReader.parsePersonalGetLoginUrl(result);
      break;
    case PERSONAL_UPDATE_ACCOUNT:
      o = SPJsonReader.parsePersonalAccountUpdate(result);
      break;
    case READ_MORE:
      o = SPJsonReader.parseREADMORE(result);
      break;
    default:
      o = null;
      break;
    }
    return o;
  }

  /**
   * Does nothing before the first request has opened a connection.
   */
  public void abortRequest() {
    if (connection != null) {
      connection.disconnect();
    }
  }

  /**
   * Also removes all headers. The generic parameters are rebuilt with the app's current
   * generation, not one passed to the third constructor.
   */
  public void clearParameters(SpDbHelper dbHandler) {
    params.clear();
    headers.clear();
    addGenericParams(dbHandler);
  }

  /**
   * Both names and values are URL-encoded, and a null value becomes empty. Example: a name of "a
   * b" with a null value gives "a+b=", and a second pair is joined with "&".
   */
  private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;

    for (NameValuePair pair : params) {
      if (first)
        first = false;
      else
        result.append("&");

      result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
      result.append("=");
      result.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
    }

    return result.toString();
  }

  /**
   * Credentials stored in the user data win only when their user name is non-empty; otherwise the
   * app-wide ones are used. When the user data is null nothing is set, even if app-wide
   * credentials exist. The Authenticator is set process-wide, so it applies to every later
   * connection, and an earlier one stays in place when user or password is empty.
   */
  public void checkIfProxyAvailable() {
    // check if we are under proxy
    if (CommonFunctions.isProxyActive()) {
      String user = null;
      String pass = null;
      UserData ud = CommonFunctions.getUserData();

      if (ud != null) {
        if (!StringUtil.isNullOrEmpty(ud.proxyUser)) {
          user = ud.proxyUser;
          pass = ud.proxyPass;
        } else {
          user = BrabetixApplication.proxyUser;
          pass = BrabetixApplication.proxyPass;
        }

        if (!StringUtil.isNullOrEmpty(user) && !StringUtil.isNullOrEmpty(pass)) {

          final String username = user;
          final String password = pass;

          Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(username, password.toCharArray());
            }
          });
        }
      }
    }
  }
}
