/*
 * Fetches JSON from the app's API over HTTP and turns it into feed, detail and comment objects via
 * Gson, plus resolves Brightcove video stream URLs via OkHttp. The public entry points (getFeed,
 * getBlockDetails, getBlockComments) build a URL from FEED_URL and the type's getUrlText(), pass
 * it through the getContent overloads to getHttpContent, and hand the body to getFeedByType or
 * getDetailsByType, which pick the Gson target class from the FeedBlock.Type. Every network or
 * HTTP failure becomes a null body, and callers pass that null on instead of throwing. The calls
 * block on network I/O.
 */
package com.prinodex.policeone.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinodex.policeone.data.block.Ad;
import com.prinodex.policeone.data.block.Article;
import com.prinodex.policeone.data.block.BreakingNews;
import com.prinodex.policeone.data.block.Comment;
import com.prinodex.policeone.data.block.Exclusive;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.Product;
import com.prinodex.policeone.data.block.Tip;
import com.prinodex.policeone.data.block.Video;
import com.prinodex.policeone.data.block.VideoBlock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentLoader {
    /**
     * Page size for article and typed feeds; the home and safety feeds append only one video per
     * page on top of this many articles.
     */
    public static final int DEFAULT_PAGESIZE = 10;
    public static final int DEFAULT_PAGESIZE_SAFETY = 10;
    /**
     * Default ad spacing, matching the step parameter of generateFeedWithAds.
     */
    private static final int DEFAULT_ADS_POS = 6;

    private static final String FEED_URL = Configuration.API_HOST;
    /**
     * Formatted with a type's URL text and a block id, giving FEED_URL + "<urlText>/<id>";
     * Locale.US keeps the id in ASCII digits.
     */
    private static final String DETAILS_URL = FEED_URL + "%s/%d";
    /**
     * Same path as DETAILS_URL with "/comments" appended; paging parameters are added later by
     * getContent.
     */
    private static final String COMMENTS_URL = FEED_URL + "%s/%d/comments";

    /**
     * Returns null when the feed request fails, so callers must tell null (network or HTTP
     * failure) apart from an empty list (no items).
     */
    public static List<FeedBlock> getFeed(Context context, FeedBlock.Type type, int page) {
        Log.v("CONTENT_TYPE", String.valueOf(type));

        // for inline categories
        if (type == FeedBlock.Type.HOME)
            return getHomeFeed(context, page, DEFAULT_PAGESIZE);
        else if (type == FeedBlock.Type.SAFETY)
            return getSafetyFeed(context, page, DEFAULT_PAGESIZE_SAFETY);

        String content = null;

        // The popular lists are fetched once, without page or pageSize, so the page argument is
        // ignored for these two types.
        if (type == FeedBlock.Type.POPARTICLE || type == FeedBlock.Type.POPVIDEO) {
            content = getContent(FEED_URL + type.getUrlText(), context);
        } else {
            content = getContent(FEED_URL + type.getUrlText(), page, DEFAULT_PAGESIZE, context);
        }

        if (content == null)
            return null;

        return getFeedByType(type, content);
    }

    /**
     * Loads one block by id and parses it into the class getDetailsByType maps to the type;
     * returns null if the request fails.
     */
    public static FeedBlock getBlockDetails(Context context, FeedBlock.Type type, long id) {
        String content = getContent(String.format(Locale.US, DETAILS_URL, type.getUrlText(), id), context);

        if (content == null)
            return null;

        return getDetailsByType(type, content);
    }

    /**
     * The comment URL comes from the block's details type, not its feed type, plus its id; the
     * body is parsed straight into a list of Comment.
     */
    public static List<Comment> getBlockComments(Context context, FeedBlock fb, int page, int pageSize) {
        String content = getContent(String.format(Locale.US, COMMENTS_URL, fb.getDetailsType().getUrlText(), fb.getId()), page, pageSize, context);
        if (content == null)
            return null;

        Gson gson = new Gson();
        return gson.fromJson(content, new TypeToken<ArrayList<Comment>>() {}.getType());
    }

    /**
     * Appends the paging query, e.g. page 2 and pageSize 10 give url + "?page=2&pageSize=10"; the
     * url must not already hold a query string.
     */
    public static String getContent(String url, int page, int pageSize, Context context) {
        return getContent(String.format(Locale.US, url + "?page=%d&pageSize=%d", page, pageSize), context);
    }

    /**
     * Sends the current user's stored credentials; if they are null, getHttpContent sends no
     * Authorization header.
     */
    public static String getContent(String url, Context context) {
        return getHttpContent(url, UserInfo.getInstance().getUserCredentials(), context);
    }

    /**
     * Returns the response body only on HTTP 200 and null for any other status, a bad URL or an
     * I/O error. On 401 it may log in again and retry once, as traced below.
     */
    public static String getHttpContent(String url, String creds, Context context) {
        String response = null;

        // DNS lookup used only to log a connectivity problem; a failure here does not stop the
        // request below.
        try {
            InetAddress.getByName(Configuration.BASE_API_HOST);
        } catch (UnknownHostException e) {
            Log.d("UnknownHostException", Configuration.BASE_API_HOST);
            Crashlytics.log("Internet connection error. [Host name: " + Configuration.BASE_API_HOST +  "]");
        }

        try {
            URL urlObj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            // Only the connect phase is bounded (50 s); reads use the connection's default
            // timeout.
            con.setConnectTimeout(50000);

            if (creds != null)
                con.setRequestProperty("Authorization", creds);

            try {
                int responseCode = con.getResponseCode();
                Log.v("getContent_ResponseCode", String.valueOf(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    response = convertInputStreamToString(in);
                    in.close();
                } else if (context != null &&
                        responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && UserInfo.getInstance().getUserName() != null) { // if user logged, but token is outdated
                    // Reached only when a context is given, the server answered 401 and a user
                    // name is stored. After a 500 ms pause, relogin runs; if it returns non-null,
                    // the request is repeated once with the fresh credentials.
                    Log.v("getHttpContent", "User logged, but token is outdated. Trying to relogin...");
                    UserInfo userInfo = UserInfo.getInstance();
                    try { Thread.sleep(500); } catch(InterruptedException ex) {/*empty*/}
                    if (userInfo.relogin(context) != null)
                        response = getHttpContent(url, userInfo.getUserCredentials(), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the retry branch, so each attempt releases its own
                // connection.
                con.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }
    /**
     * Joins all lines with their line breaks dropped, which is harmless for JSON but would merge
     * lines of plain text. Closes the stream before returning.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Asks the Brightcove playback API for the video's metadata and returns the first source whose
     * "src" is non-empty. Returns null if the request fails or no source has a URL; throws
     * JSONException if the body has no "sources" array. The account id and policy key used depend
     * on isBrightcovePrinodexVideo().
     */
    public static String getBrightcoveVideoById(VideoBlock videoBlock) throws JSONException {
        String accId = videoBlock.isBrightcovePrinodexVideo() ? "YOUR_BRIGHTCOVE_ACCOUNT_ID" : Configuration.BRIGHTCOVE_ACCOUNT_ID;
        String policykey = videoBlock.isBrightcovePrinodexVideo() ? "YOUR_BRIGHTCOVE_POLICY_KEY" : Configuration.BRIGHTCOVE_POLICY_KEY;

        String url_str = String.format(Locale.US, Configuration.BRIGHTCOVE_PLAYBACK_URL + "accounts/%s/videos/%s", accId, videoBlock.getBrightcoveId());
        OkHttpClient httpClient = HttpClient.getInstance();

        Request request = new Request.Builder()
                .url(url_str)
                .header("Accept", "application/json;pk=" + policykey)
                .build();

        Response response = null;
        String response_str = null;
        try {
            response = httpClient.newCall(request).execute();
            // response_str stays null on a non-2xx status or an I/O error, which leads to the null
            // return below.
            if (response.isSuccessful() && response.body() != null )
                response_str = response.body().string();
            response.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (response_str == null)
            return null;

        JSONObject jsonObject = new JSONObject(response_str);

        JSONArray jsonArray = jsonObject.getJSONArray("sources");

        // Sources are checked in API order; entries with an empty or missing "src" are skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject sourceObj = new JSONObject(jsonArray.get(i).toString());
            if (!TextUtils.isEmpty(sourceObj.optString("src")))
                return sourceObj.getString("src");
        }

        return null;
    }

    /**
     * Builds one page of the home feed: breaking news only on page 1 (and never in the M1 config),
     * then pageSize articles, then at most one video. Returns null only if the article request
     * fails; the other two parts are simply left out on failure.
     */
    private static List<FeedBlock> getHomeFeed(Context context, int page, int pageSize) {
        List<FeedBlock> result = new ArrayList<FeedBlock>();
        String content;

        // Breaking news comes first in the list, so on page 1 it sits above the articles.
        if (page == 1 && Configuration.CURRENT_CONFIG != Configuration.AppType.M1) {
            content = getContent(FEED_URL + FeedBlock.Type.BRNEWS.getUrlText(), context);
            if (content != null) {
                result.addAll(getFeedByType(FeedBlock.Type.BRNEWS, content));
            }
        }
        content = getContent(FEED_URL + FeedBlock.Type.ARTICLE.getUrlText(), page, pageSize, context);

        if (content == null)
            return null;

        result.addAll(getFeedByType(FeedBlock.Type.ARTICLE, content));

        // A pageSize of 1 with the same page number adds one video per article page, e.g. page 3
        // adds the third video.
        content = getContent(FEED_URL + FeedBlock.Type.VIDEO.getUrlText(), page, 1, context);
        if (content != null) {
            result.addAll(getFeedByType(FeedBlock.Type.VIDEO, content));
        }

        return result;
    }

    /**
     * Same pattern as getHomeFeed without breaking news: articles and one video, each fetched from
     * the SAFETY URL text appended as a sub-path of the article and video endpoints.
     */
    private static List<FeedBlock> getSafetyFeed(Context context, int page, int pageSize) {
        List<FeedBlock> result = new ArrayList<FeedBlock>();
        String content = getContent(FEED_URL + FeedBlock.Type.ARTICLE.getUrlText() + "/" + FeedBlock.Type.SAFETY.getUrlText(), page, pageSize, context);

        if (content == null)
            return null;
        result.addAll(getFeedByType(FeedBlock.Type.ARTICLE, content));

        content = getContent(FEED_URL + FeedBlock.Type.VIDEO.getUrlText() + "/" + FeedBlock.Type.SAFETY.getUrlText(), page, 1, context);
        if (content != null) {
            result.addAll(getFeedByType(FeedBlock.Type.VIDEO, content));
        }

        return result;
    }

    /**
     * Returns a copy of the list with an Ad inserted every step positions.
     */
    private static List<FeedBlock> generateFeedWithAds(List<FeedBlock> list, int step) {
        List<FeedBlock> result = new ArrayList<FeedBlock>(list);

        // The bound is re-read after each insert, so later ads land after earlier ones. Example
        // with 10 items and step 6: an ad goes in at index 5 (size 11), then at index 11, the end
        // (size 12); index 17 passes the size and the loop ends.
        for (int i = step - 1; i <= result.size(); i += step) {
            result.add(i, new Ad());
        }
        return result;
    }

    /**
     * Parses a JSON array into the list class for the type; popular articles and videos share the
     * class of their plain type.
     */
    private static List<FeedBlock> getFeedByType(FeedBlock.Type type, String content) {
        Gson gson = new Gson();
        Type objType = null;
        switch (type) {
            case BRNEWS:
                objType = new TypeToken<ArrayList<BreakingNews>>() {}.getType();
                break;
            case ARTICLE:
                objType = new TypeToken<ArrayList<Article>>() {}.getType();
                break;
            case POPARTICLE:
                objType = new TypeToken<ArrayList<Article>>() {}.getType();
                break;
            case VIDEO:
                objType = new TypeToken<ArrayList<Video>>() {}.getType();
                break;
            case POPVIDEO:
                objType = new TypeToken<ArrayList<Video>>() {}.getType();
                break;
            case TIP:
                objType = new TypeToken<ArrayList<Tip>>() {}.getType();
                break;
            case PRODUCT:
                objType = new TypeToken<ArrayList<Product>>() {}.getType();
                break;
            case EXCLUSIVE:
                objType = new TypeToken<ArrayList<Exclusive>>() {}.getType();
                break;
            // HOME, SAFETY and other types are not mapped here and leave objType null; getFeed
            // routes HOME and SAFETY elsewhere before calling this.
            default:
                break;
        }

        return gson.fromJson(content, objType);
    }

    /**
     * Single-object version of getFeedByType, used for detail pages; the popular types have no
     * case here.
     */
    private static FeedBlock getDetailsByType(FeedBlock.Type type, String content) {
        Gson gson = new Gson();
        Type objType = null;
        switch (type) {
            case ARTICLE:
                objType = new TypeToken<Article>() {}.getType();
                break;
            case VIDEO:
                objType = new TypeToken<Video>() {}.getType();
                break;
            case PRODUCT:
                objType = new TypeToken<Product>() {}.getType();
                break;
            case TIP:
                objType = new TypeToken<Tip>() {}.getType();
                break;
            case EXCLUSIVE:
                objType = new TypeToken<Exclusive>() {}.getType();
                break;
            case BRNEWS:
                objType = new TypeToken<BreakingNews>() {}.getType();
                break;
            default:
                break;
        }

        return gson.fromJson(content, objType);
    }
}
