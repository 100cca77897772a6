/*
 * Posts a JSON body to a fixed social-login endpoint and reduces the reply to a Result holding
 * either a login URL or a message to show. post does the blocking HTTP exchange and reads at most
 * 1 MiB from the normal or error stream. It then passes the parsed object to validateResponse with
 * a check requiring https and an internal host. Any exception along the way becomes the generic
 * error, so callers only need to branch on ok().
 */
package com.example.vibranium;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONObject;

final class SiteLogin {
    private SiteLogin() {
    }
    static final String ENDPOINT="https://academy.example/wp-json/atom/v1/social-login";
    static final String GENERIC_ERROR="تعذر تسجيل الدخول. حاول مرة أخرى.";
    /**
     * validateResponse never sets both fields, so ok() is true exactly when a usable login URL was
     * accepted.
     */
    static final class Result{final String loginUrl,message; Result(String u,String m){loginUrl=u;message=m;} boolean ok(){return loginUrl!=null;}}
    /**
     * {"success":true,"login_url":""} does not count as success and falls through to the server
     * message, or to the generic text when that is empty too.
     */
    static Result validateResponse(JSONObject o,Predicate<String> validUrl){
        if(o==null)return new Result(null,GENERIC_ERROR);
        if(o.optBoolean("success",false)&&o.optString("login_url","").length()>0){
            String u=o.optString("login_url");
            return validUrl.test(u)?new Result(u,null):new Result(null,GENERIC_ERROR);
        }
        String m=o.optString("message","");
        return new Result(null,m.isEmpty()?GENERIC_ERROR:m);
    }
    /**
     * Does blocking network I/O, so on Android it must run off the main thread. Reading the error
     * stream for status 400 and above lets the server's message reach the user. An empty body
     * makes JSONObject throw, which yields the generic error.
     */
    static Result post(JSONObject body){
        try{HttpURLConnection c=(HttpURLConnection)new URL(ENDPOINT).openConnection();c.setRequestMethod("POST");c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Accept","application/json");try(OutputStream os=c.getOutputStream()){os.write(body.toString().getBytes(StandardCharsets.UTF_8));}InputStream in=c.getResponseCode()>=400?c.getErrorStream():c.getInputStream();String raw="";if(in!=null)try(ByteArrayOutputStream b=new ByteArrayOutputStream()){NetworkClient.copy(in,b,1_048_576L);raw=b.toString(StandardCharsets.UTF_8.name());}finally{in.close();}c.disconnect();return validateResponse(new JSONObject(raw),u->{try{URL parsed=new URL(u);return "https".equals(parsed.getProtocol())&&WebsiteConfig.isInternalHost(parsed.getHost());}catch(Exception e){return false;}});}catch(Exception e){return new Result(null,GENERIC_ERROR);}
    }
}
