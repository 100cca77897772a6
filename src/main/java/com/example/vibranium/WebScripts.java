/*
 * Builds the JavaScript that gets injected into the web view, entirely from app assets. The
 * constructor reads a manifest of scripts; each entry's file has its placeholders filled, is
 * patched for Android, is wrapped in a run-once guard, and is added to either the start group or
 * the end group according to its timing. A bridge shim plus the start group form documentStart,
 * and documentEnd appends the end group to that. Four on-demand scripts are loaded unchanged. Any
 * failure to read an asset or parse the JSON becomes an IllegalStateException, so a constructed
 * instance always has every field set.
 */
package com.example.vibranium;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebScripts {
    /**
     * Each name becomes window.webkit.messageHandlers[name], whose postMessage forwards JSON of
     * the form {name,value} to AtomNative.postMessage.
     */
    static final String[] HANDLERS={"tapFeedback","vibVideoFullscreen","vibLoadingState",
            "vibDiagnostics","atomSaveQuizImage","atomQuiz","atomStudentName","atomAuth"};
    private static final String[] ATOM_EXTRAS={
            "social-visibility.js","login-text-colors.js","courses-layout.js","profile-text-colors.js"};

    final String documentStart;
    final String documentEnd;
    final String logout;
    final String pdfShell;
    final String detectPdf;
    final String refreshFirstName;

    WebScripts(Context context){
        try{
            JSONArray manifest=new JSONObject(read(context,"ios/manifest.json")).getJSONArray("scripts");
            StringBuilder start=new StringBuilder();
            StringBuilder end=new StringBuilder();
            // The window.__atomBridge flag installs the shim once per window; while AtomNative is
            // absent, posted messages are discarded.
            StringBuilder bridge=new StringBuilder("(function(){if(window.__atomBridge)return;")
                    .append("window.__atomBridge=true;window.webkit=window.webkit||{};")
                    .append("window.webkit.messageHandlers=window.webkit.messageHandlers||{};")
                    .append("[");
            for(int index=0;index<HANDLERS.length;index++)
                bridge.append(index==0?"":",").append(JSONObject.quote(HANDLERS[index]));
            bridge.append("].forEach(function(name){window.webkit.messageHandlers[name]={")
                    .append("postMessage:function(value){if(window.AtomNative)AtomNative.postMessage(")
                    .append("JSON.stringify({name:name,value:value}));}};});})();\n");
            // atomBrand.js runs first and unwrapped, ahead of every manifest start script.
            start.append(read(context,"atomBrand.js"));
            for(int index=0;index<manifest.length();index++){
                JSONObject item=manifest.getJSONObject(index);
                String name=item.getString("name");
                String source=adaptForAndroid(name,substitute(read(context,"ios/"+item.getString("file"))));
                // Any timing other than exactly "start" puts the script in the end group.
                StringBuilder target=item.getString("timing").equals("start")?start:end;
                target.append(wrap(name,source,item.getBoolean("mainFrameOnly")));
            }
            // The extra scripts always go in the end group and are restricted to the main frame.
            for(String file:ATOM_EXTRAS)
                end.append(wrap(file,substitute(read(context,"atom/"+file)),true));
            // When documentElement does not exist yet, an observer waits for the document's first
            // child, runs the start group once, then disconnects.
            documentStart=bridge+"(function(){function run(){"+start+"}"
                    +"if(document.documentElement)run();else{var observer=new MutationObserver(function(){"
                    +"if(document.documentElement){observer.disconnect();run();}});"
                    +"observer.observe(document,{childList:true});}})();";
            // documentEnd repeats documentStart, so injecting only documentEnd still installs the
            // bridge and start scripts; the guard keys stop wrapped scripts from running twice
            // when both are injected.
            documentEnd=documentStart+end;
            logout=read(context,"ios/on-demand/site-logout.js");
            pdfShell=read(context,"ios/on-demand/beautify-pdf-shell.js");
            detectPdf=read(context,"ios/on-demand/detect-embedded-pdf.js");
            refreshFirstName=read(context,"ios/on-demand/refresh-first-name.js");
        }catch(Exception exception){
            throw new IllegalStateException("Could not load website scripts",exception);
        }
    }

    /**
     * Plain text replacements, so a source lacking the exact pattern comes back unchanged. Falling
     * back to documentElement covers styles appended before head exists.
     */
    static String adaptForAndroid(String name,String source){
        String adapted=source.replace("document.head.appendChild(style)",
                "(document.head || document.documentElement).appendChild(style)");
        if(name.equals("fixHorizontalScroll"))
            adapted=adapted.replace("margin-top: 54px !important;","margin-top: 0 !important;");
        // Prepends Android checks so that a "Android ... Mobile" user agent hits the first test,
        // and any Android user agent hits the second, returning true before the iPhone and iPad
        // tests run.
        if(name.equals("earlyHideUiScript")){
            adapted=adapted.replace("if (/iPhone|iPod/.test(userAgent)",
                    "if (/Android.*Mobile/.test(userAgent)) return true; if (/iPhone|iPod/.test(userAgent)");
            adapted=adapted.replace("if (/iPhone|iPod|iPad/.test(userAgent)",
                    "if (/Android/.test(userAgent)) return true; if (/iPhone|iPod|iPad/.test(userAgent)");
        }
        return adapted;
    }

    /**
     * The bottom bar height becomes 0, and the social flags become the literal text true or false.
     */
    private static String substitute(String source){
        return source.replace("__ATOM_BOTTOM_BAR_HEIGHT__","0")
                .replace("__ATOM_GOOGLE_ENABLED__",String.valueOf(SocialConfig.googleEnabled()))
                .replace("__ATOM_APPLE_ENABLED__",String.valueOf(SocialConfig.appleEnabled()));
    }

    /**
     * The key "__atom_"+name is set only after the script finishes without throwing, so a failing
     * script runs again on the next injection and never blocks the scripts after it. The newline
     * before the closing brackets keeps a trailing line comment in the source from swallowing
     * them.
     */
    private static String wrap(String name,String source,boolean mainFrameOnly){
        return new StringBuilder("(function(){")
                .append(mainFrameOnly?"if(window!==window.top)return;":"")
                .append("var key=").append(JSONObject.quote("__atom_"+name)).append(";")
                .append("if(window[key])return;try{(function(){").append(source)
                .append("\n})();window[key]=true;}catch(e){console.debug(key,e);}})();\n")
                .toString();
    }

    /**
     * All bytes are collected before decoding so that UTF-8 characters split across 8192-byte
     * reads still decode correctly.
     */
    private static String read(Context context,String path) throws Exception{
        try(InputStream input=context.getAssets().open(path)){
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            byte[] buffer=new byte[8192];
            int count;
            while((count=input.read(buffer))!=-1)output.write(buffer,0,count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
