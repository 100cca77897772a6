/*
 * Turns a JSON array of search hits into Result records and derives the chip counts, subject list,
 * filtered view, subtitle and error text that the search panel shows. parse drops entries that are
 * not objects and any whose url fails the supplied predicate. The other methods only read the list
 * they are given. Type keys map by index into the label arrays, so an unknown type is shown as its
 * raw string.
 */
package com.example.vibranium;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure site-search parsing/filter/display logic used by SearchPanel. */
final class SearchModel {
    /**
     * KNOWN, SINGULAR and PLURAL are parallel by index, so adding a type needs an entry at the
     * same position in all three.
     */
    private static final String[] KNOWN = {"course","section","lesson","atom_question","quiz"};
    private static final String[] SINGULAR = {"دورة","قسم","درس","سؤال","اختبار"}, PLURAL = {"دورات","أقسام","دروس","أسئلة","اختبارات"};
    private SearchModel(){}

    static final class Result {
        final String title, url, type, course, section;
        Result(String t,String u,String ty,String c,String s){title=t;url=u;type=ty;course=c;section=s;}
    }

    /**
     * Throws JSONException when the text is not a JSON array. optString turns missing fields into
     * empty strings, which the later isEmpty checks rely on.
     */
    static List<Result> parse(String json, Predicate<String> validUrl) throws JSONException {
        JSONArray arr = new JSONArray(json); List<Result> out = new ArrayList<>();
        for (int i=0; i<arr.length(); i++) { JSONObject r=arr.optJSONObject(i); if (r==null) continue; String u=r.optString("url"); if (validUrl.test(u)) out.add(new Result(r.optString("title"),u,r.optString("type"),r.optString("course"),r.optString("section"))); }
        return out;
    }

    static String typeLabel(String type, boolean plural) { for (int i=0;i<KNOWN.length;i++) if (KNOWN[i].equals(type)) return plural?PLURAL[i]:SINGULAR[i]; return type; }

    /**
     * LinkedHashMap keeps first-appearance order, so the chips follow the results: types [lesson,
     * quiz, lesson] give {lesson=2, quiz=1}.
     */
    static Map<String,Integer> typeCounts(List<Result> results) { Map<String,Integer>c=new LinkedHashMap<>(); for (Result r:results) c.merge(r.type,1,Integer::sum); return c; }

    static List<String> subjects(List<Result> results) {
        List<String>s=new ArrayList<>(); for(Result r:results) if(r.type.equals("atom_question") && !r.course.isEmpty() && !s.contains(r.course)) s.add(r.course); return s;
    }

    /**
     * A null type keeps everything. The subject set only narrows atom_question results and only
     * when non-empty: type atom_question with subjects {A} keeps questions whose course is A.
     */
    static List<Result> filter(List<Result> results, String type, Set<String> subjects) {
        List<Result>out=new ArrayList<>(); for(Result r:results) if(!(type!=null&&!r.type.equals(type)) && !(type!=null&&type.equals("atom_question")&&!subjects.isEmpty()&&!subjects.contains(r.course))) out.add(r); return out;
    }

    /**
     * Questions join course and section with a bullet, dropping the separator when the course is
     * empty. Other types use " - ", or the course alone when there is no section.
     */
    static String subtitle(Result r) { if(r.type.equals("atom_question")){StringBuilder s=new StringBuilder(r.course); if(!r.section.isEmpty()) s.append(s.length()>0?" • ":"").append(r.section); return s.toString();} return r.section.isEmpty()?r.course:r.course+" - "+r.section; }

    /**
     * The network flag wins over status, and 404 gets its own text only when network is false.
     */
    static String errorFor(int status, boolean network) { return network?"تعذر الاتصال بخدمة البحث":status==404?"خدمة البحث غير مفعلة على الموقع":"تعذر تحميل نتائج البحث"; }
}
