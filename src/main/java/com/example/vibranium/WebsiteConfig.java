/*
 * Site constants and URI rules: which https hosts count as internal, which paths are lessons,
 * which tab a path belongs to, and how a PDF viewer link is rewritten into a direct PDF stream
 * link.
 */
package com.example.vibranium;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

public final class WebsiteConfig {
    public static final String HOST="academy.example";
    public static final String BASE="https://academy.example/";
    /**
     * The order lines up with tabFor: index 1 is courses and index 2 is user-account.
     */
    public static final String[] ROOTS={
            BASE,BASE+"courses/",BASE+"user-account/"
    };

    private WebsiteConfig(){}

    public static boolean isInternalHost(String host){
        if(host==null)return false;
        String normalized=host.toLowerCase(Locale.ROOT);
        // Matches the host or any subdomain. The leading dot keeps names like xacademy.example from
        // matching.
        return normalized.equals(HOST)||normalized.endsWith("."+HOST);
    }

    public static boolean isInternal(Uri uri){
        // Only https counts, so an http link to the same host is treated as external.
        return uri!=null&&"https".equalsIgnoreCase(uri.getScheme())&&isInternalHost(uri.getHost());
    }

    public static boolean isLesson(Uri uri){
        if(!isInternal(uri))return false;
        List<String> parts=uri.getPathSegments();
        // Needs exactly three segments, for example /courses/intro/12; /courses/intro/abc or
        // /courses/intro/12/extra is rejected.
        return parts.size()==3&&parts.get(0).equals("courses")&&parts.get(2).matches("[0-9]+");
    }

    /**
     * Checks only the path and ignores the host, so /coursesX also maps to 1. The uri must not be
     * null.
     */
    public static int tabFor(Uri uri){
        String path=uri.getPath()==null?"":uri.getPath();
        if(path.startsWith("/user-account"))return 2;
        if(path.startsWith("/courses"))return 1;
        return 0;
    }

    public static Uri pdfStream(Uri uri){
        if(!isInternal(uri))return null;
        if(uri.getQueryParameter("vsp_pdf")!=null)return uri;
        String viewer=uri.getQueryParameter("vsp_viewer");
        if(viewer==null||viewer.isEmpty())return null;
        Uri.Builder builder=uri.buildUpon().clearQuery().fragment(null);
        for(String name:uri.getQueryParameterNames())
            if(!name.equals("vsp_viewer")&&!name.equals("embedded"))
                for(String value:uri.getQueryParameters(name))builder.appendQueryParameter(name,value);
        return builder.appendQueryParameter("vsp_pdf",viewer).build();
    }

    public static boolean isPdf(Uri uri){
        String path=uri.getPath();
        // The .pdf suffix test applies to any host, while the stream form applies only to internal
        // links; the uri must not be null.
        return pdfStream(uri)!=null||(path!=null&&path.toLowerCase(Locale.ROOT).endsWith(".pdf"));
    }
}
