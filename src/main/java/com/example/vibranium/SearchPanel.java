/*
 * A right-to-left dropdown that runs a site search off the main thread and lists the results as
 * clickable rows, each reporting its URL through Listener. Above the list it shows type chips and,
 * when useful, a row of subject chips. query drops input shorter than two characters and otherwise
 * waits 400 ms unless immediate. It fetches and parses on the executor and posts back to the
 * main-thread handler. The generation counter, bumped by query and clear, makes callbacks from
 * superseded searches do nothing. Chip clicks change the type and subjects fields and call render,
 * which rebuilds all rows from the cached results.
 */
package com.example.vibranium;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

final class SearchPanel extends LinearLayout {
    private static final int BAR=0xFF2A2926, ORANGE=0xFFE8913A;
    interface Listener { void onOpen(String url); }
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final ExecutorService executor; private final Listener listener; private final Typeface bold;
    private final LinearLayout chipRow,subjectRow,list; private final HorizontalScrollView subjectScroll; private final ScrollView scroll;
    /**
     * pending holds the last scheduled search so that a newer query or clear can cancel it before
     * it starts. A null type means all types are shown.
     */
    private List<SearchModel.Result> results=new ArrayList<>(); private String type; private final Set<String> subjects=new HashSet<>(); private int generation; private Runnable pending; private int maxHeight=Integer.MAX_VALUE;
    /**
     * Builds three stacked children: a scrolling type-chip row, a subject-chip row that stays
     * hidden until needed, and a vertical scrolling result list. The panel starts GONE.
     */
    SearchPanel(Context c, ExecutorService exec, Listener l){super(c);executor=exec;listener=l;bold=ResourcesCompat.getFont(c,R.font.noto_naskh_arabic_bold);setOrientation(VERTICAL);setLayoutDirection(LAYOUT_DIRECTION_RTL);setBackgroundColor(BAR);setElevation(dp(6));setVisibility(GONE);HorizontalScrollView chips=new HorizontalScrollView(c);chips.setHorizontalScrollBarEnabled(false);chipRow=new LinearLayout(c);chipRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);chipRow.setPadding(dp(12),dp(8),dp(12),dp(4));chips.addView(chipRow);addView(chips,new LayoutParams(-1,-2));subjectScroll=new HorizontalScrollView(c);subjectScroll.setHorizontalScrollBarEnabled(false);subjectRow=new LinearLayout(c);subjectRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);subjectRow.setPadding(dp(12),0,dp(12),dp(6));subjectScroll.addView(subjectRow);addView(subjectScroll,new LayoutParams(-1,-2));scroll=new ScrollView(c);list=new LinearLayout(c);list.setOrientation(VERTICAL);list.setLayoutDirection(LAYOUT_DIRECTION_RTL);scroll.addView(list);addView(scroll,new LayoutParams(-1,-2));}
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} boolean isOpen(){return getVisibility()==VISIBLE;} void setMaxHeightPx(int px){maxHeight=px;requestLayout();}
    /**
     * The parent's height constraint is replaced with AT_MOST maxHeight, so the panel wraps its
     * content but never grows past the cap set by setMaxHeightPx.
     */
    @Override protected void onMeasure(int w,int h){super.onMeasure(w,MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.AT_MOST));}
    /**
     * Bumping generation here also discards any fetch still in flight, because its posted callback
     * no longer matches.
     */
    void clear(){generation++;if(pending!=null)handler.removeCallbacks(pending);results=new ArrayList<>();list.removeAllViews();setVisibility(GONE);}
    // Each query bumps the generation so results of superseded searches are dropped.
    void query(String raw,boolean immediate){int g=++generation;if(pending!=null)handler.removeCallbacks(pending);String q=raw.trim();if(q.length()<2){clear();return;}type=null;subjects.clear();setVisibility(VISIBLE);showMsg("جاري البحث");pending=()->executor.execute(()->{try{List<SearchModel.Result> r=SearchModel.parse(NetworkClient.json(Uri.parse("https://academy.example/wp-json/vibranium/v1/search").buildUpon().appendQueryParameter("q",q).appendQueryParameter("limit","500").build().toString()),s->WebsiteConfig.isInternal(Uri.parse(s)));handler.post(()->{if(g==generation)show(r);});}catch(Exception e){String msg=e instanceof IOException&&e.getMessage()!=null&&e.getMessage().contains("خدمة البحث")?e.getMessage():e instanceof UnknownHostException||e instanceof SocketTimeoutException||e instanceof ConnectException?SearchModel.errorFor(0,true):SearchModel.errorFor(500,false);handler.post(()->{if(g==generation)showMsg(msg);});}});if(immediate)pending.run();else handler.postDelayed(pending,400);} 
    /**
     * Clears the chips and the list and hides the subject row so that the loading or error text
     * stands alone.
     */
    private void showMsg(String s){chipRow.removeAllViews();subjectScroll.setVisibility(GONE);list.removeAllViews();list.addView(label(s,14,0xCCFFFFFF,false),new LayoutParams(-1,dp(48)));}
    /**
     * show replaces the cached results and redraws. It only runs on the main thread, from the
     * callback posted after the generation check.
     */
    private TextView label(String s,int sp,int color,boolean b){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER);if(b&&bold!=null)t.setTypeface(bold);return t;} private void show(List<SearchModel.Result>r){results=r;render();}
    /**
     * Every call rebuilds from scratch. The first chip resets both filters, and each type chip
     * shows its count and clears the subject selection. The subject row appears only when
     * atom_question is selected and there are at least two distinct courses. Tapping a subject
     * toggles it, allowing multiple picks, and its first chip empties the set, which means no
     * subject filter. For example, courses A and B with {A} selected list only the questions from
     * A.
     */
    private void render(){list.removeAllViews();chipRow.removeAllViews();subjectRow.removeAllViews();if(results.isEmpty()){subjectScroll.setVisibility(GONE);showEmpty();return;}chipRow.addView(chip("الكل",type==null,v->{type=null;subjects.clear();render();}));for(Map.Entry<String,Integer>e:SearchModel.typeCounts(results).entrySet())chipRow.addView(chip(SearchModel.typeLabel(e.getKey(),true)+" ("+e.getValue()+")",e.getKey().equals(type),v->{type=e.getKey();subjects.clear();render();}));List<String>sub=SearchModel.subjects(results);boolean show="atom_question".equals(type)&&sub.size()>1;subjectScroll.setVisibility(show?VISIBLE:GONE);if(show){subjectRow.addView(chip("الكل",subjects.isEmpty(),v->{subjects.clear();render();}));for(String s:sub)subjectRow.addView(chip(s,subjects.contains(s),v->{if(!subjects.remove(s))subjects.add(s);render();}));}List<SearchModel.Result>f=SearchModel.filter(results,type,subjects);if(f.isEmpty())showEmpty();else for(SearchModel.Result r:f)list.addView(row(r));}
    private void showEmpty(){list.addView(label("لا توجد نتائج",14,0xCCFFFFFF,false),new LayoutParams(-1,dp(48)));}
    /**
     * An active chip gets the orange fill and full white text, while an inactive one gets a faint
     * translucent fill.
     */
    private TextView chip(String s,boolean a,View.OnClickListener l){TextView t=label(s,13,a?0xFFFFFFFF:0xCCFFFFFF,true);t.setPadding(dp(14),dp(6),dp(14),dp(6));GradientDrawable d=new GradientDrawable();d.setCornerRadius(dp(18));d.setColor(a?ORANGE:0x1AFFFFFF);t.setBackground(d);LayoutParams p=new LayoutParams(-2,dp(34));p.setMarginEnd(dp(8));t.setLayoutParams(p);t.setOnClickListener(l);return t;}
    /**
     * Question titles may wrap to two lines and other titles are ellipsized after one. The
     * subtitle line is omitted when empty, and the badge uses the singular type label.
     */
    private View row(SearchModel.Result r){LinearLayout row=new LinearLayout(getContext());row.setLayoutDirection(LAYOUT_DIRECTION_RTL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(14),dp(8),dp(14),dp(8));row.setClickable(true);LinearLayout text=new LinearLayout(getContext());text.setOrientation(VERTICAL);TextView t=label(r.title,14,0xFFFFFFFF,true);t.setGravity(Gravity.START);t.setMaxLines(r.type.equals("atom_question")?2:1);t.setEllipsize(TextUtils.TruncateAt.END);text.addView(t);String sub=SearchModel.subtitle(r);if(!sub.isEmpty()){TextView s=label(sub,12,0x99FFFFFF,false);s.setGravity(Gravity.START);s.setMaxLines(1);s.setEllipsize(TextUtils.TruncateAt.END);text.addView(s);}row.addView(text,new LayoutParams(0,-2,1));TextView badge=label(SearchModel.typeLabel(r.type,false),11,0xFFFFFFFF,true);badge.setPadding(dp(10),dp(3),dp(10),dp(3));GradientDrawable bg=new GradientDrawable();bg.setCornerRadius(dp(12));bg.setColor(ORANGE);badge.setBackground(bg);LayoutParams p=new LayoutParams(-2,-2);p.setMarginStart(dp(10));row.addView(badge,p);row.setOnClickListener(v->listener.onOpen(r.url));return row;}
}
