/*
 * Builds the whole cart screen for one table in its constructor, from JSON order lines and an
 * optional server cart object. Unprinted lines are grouped by course into a ticket on the left, or
 * in history mode up to three sent lines are listed instead; the right rail holds the totals, the
 * send button, six tool buttons and the order note. No order data is kept: every tap goes to the
 * Listener, and after construction only the send button's cooldown countdown changes a view.
 * appBar, summary and history each return a finished subtree that the constructor places.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CartScreenWidget extends MoviScaffold {
    /**
     * Every callback is only a forwarded tap; the widget changes no data itself. onTool gets a
     * tool button's index (0 to 5), and also 3 when the note field is tapped; onCourse gets 0 to
     * courseCount; onSend gets true when unsent lines exist and false when the button fires the
     * next course; onHistory is fired by whichever toggle segment is not active, so it means
     * switch views.
     */
    public interface Listener {
        void onBack(); void onTool(int tool); void onAddCourse(); void onSend(boolean currentShown);
        void onCourse(int course); void onLine(JSONObject line); void onHistory();
        void onEdit(JSONObject line); void onDelete(JSONObject line); void onQuantityChange(JSONObject line, int delta);
        void onChangeCourse(JSONObject line); void onClear();
    }
    /**
     * lines holds both sent and unsent lines; selectedLine is matched by its "id" and may be null;
     * nextCourse may be null; orderNote must not be null, since isEmpty is called on it;
     * sendRetryAfterSeconds above zero starts the send cooldown.
     */
    public CartScreenWidget(Activity activity, int table, int guestCount, List<JSONObject> lines,
                            JSONObject cart, JSONObject selectedLine, int courseCount, int activeCourse, Integer nextCourse,
                            String orderNote, boolean showCurrent, long sendRetryAfterSeconds, Listener listener) {
        super(activity, null, false, listener::onBack, false);
        // Drops the scaffold's content padding so the app bar and the main row set their own
        // spacing.
        content.setPadding(0,0,0,0);
        // Only lines not yet printed belong to the current order
        int items=0; List<JSONObject> current=new ArrayList<>();
        // Quantity defaults to 1, so an unsent line with quantity 2 plus one with no quantity give
        // items 3; printed lines add nothing.
        for (JSONObject line: lines) if(!line.optBoolean("printed")) { items += line.optInt("quantity",1); current.add(line); }

        // The app bar shows items, the unsent quantity, not the number of lines.
        content.addView(UiKit.floatBar(activity, appBar(activity, table, guestCount, items, showCurrent, listener), 82), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(activity); row.setPadding(dp(26), dp(26), dp(26), dp(10));
        LinearLayout left = new LinearLayout(activity); left.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ticket = new LinearLayout(activity); ticket.setOrientation(LinearLayout.VERTICAL);

        // TreeMap keeps groups in ascending course order, so course 0 (also used when "course" is
        // missing) comes first as "Sin pase"; lines keep their input order inside a group.
        Map<Integer,ArrayList<JSONObject>> grouped=new TreeMap<>();
        for (JSONObject line: current) grouped.computeIfAbsent(line.optInt("course",0), ignored -> new ArrayList<>()).add(line);
        for (Map.Entry<Integer,ArrayList<JSONObject>> entry: grouped.entrySet()) {
            final int course=entry.getKey();
            LinearLayout rule=new LinearLayout(activity); rule.setGravity(Gravity.CENTER_VERTICAL);
            // The pill reads "1.er pase" for course 1 and "2.º pase" for course 2.
            TextView pill=UiKit.text(activity, course>0?ordinal(course)+" pase":"Sin pase",10,UiKit.PRIMARY,true); pill.setGravity(Gravity.CENTER); pill.setPadding(dp(8),0,dp(8),0); pill.setBackground(UiKit.fill(activity,UiKit.PRIMARY_SOFT,999));
            rule.addView(pill,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(24)));
            TextView label=UiKit.text(activity,course>0?"Curso "+course:"Pedido directo",12,UiKit.MUTED,true);
            LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,dp(28),1); labelParams.setMarginStart(dp(8)); rule.addView(label,labelParams);
            // Only headers after the first get a top gap, so the first group sits at the top of
            // the ticket.
            LinearLayout.LayoutParams ruleParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(28)); if(ticket.getChildCount()>0) ruleParams.topMargin=dp(14);
            ticket.addView(rule,ruleParams);
            for (JSONObject line: entry.getValue()) {
                // The selected state compares optInt("id"), which gives 0 when the key is missing,
                // so lines without an id all compare equal to a selected line without one.
                CartLineWidget item=new CartLineWidget(activity,line,selectedLine!=null&&selectedLine.optInt("id")==line.optInt("id"),new CartLineWidget.Listener(){
                    @Override public void onChange(int delta){ listener.onQuantityChange(line,delta); }
                    @Override public void onEdit(){ listener.onEdit(line); }
                    @Override public void onDelete(){ listener.onDelete(line); }
                    @Override public void onChangeCourse(){ listener.onChangeCourse(line); }
                });
                // Tapping the row body reports the line; the row's own controls report through the
                // CartLineWidget.Listener above, each bound to this same line.
                item.setOnClickListener(view->listener.onLine(line));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(104)); params.topMargin=dp(7); ticket.addView(item,params);
            }
        }
        // With no unsent lines the grouping loop adds nothing, so this placeholder is the ticket's
        // only child.
        if (current.isEmpty()) {
            LinearLayout empty=new LinearLayout(activity); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER);
            ImageView icon=new ImageView(activity); icon.setImageResource(R.drawable.ic_lucide_shopping_cart); icon.setColorFilter(UiKit.DISABLED); empty.addView(icon,new LinearLayout.LayoutParams(dp(64),dp(64)));
            TextView title=UiKit.text(activity,"El carrito está vacío",18,UiKit.INK,true); title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(dp(300),dp(38)); titleParams.topMargin=dp(14); empty.addView(title,titleParams);
            TextView hint=UiKit.text(activity,"Añade productos desde la carta",13,UiKit.MUTED,false); hint.setGravity(Gravity.CENTER); empty.addView(hint,new LinearLayout.LayoutParams(dp(300),dp(28)));
            ticket.addView(empty,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(300)));
        }
        // One chip per course, the active one marked, and one more that adds a course.
        if (showCurrent) {
            LinearLayout courses=new LinearLayout(activity); courses.setGravity(Gravity.CENTER_VERTICAL);
            // The loop runs courseCount + 2 times: indices 0 to courseCount are real courses and
            // the last one is the add chip, so courseCount 2 gives Sin pase, Curso 1, Curso 2 and
            // + Curso. An activeCourse outside 0..courseCount marks no chip.
            for (int course=0; course<=courseCount+1; course++) {
                // index copies the loop variable because the click lambda needs an effectively
                // final value.
                final int index=course; boolean add=course>courseCount;
                CategoryWidget chip=new CategoryWidget(activity, add?"+ Curso":course>0?"Curso "+course:"Sin pase", UiKit.PRIMARY, !add&&course==activeCourse);
                chip.setOnClickListener(view->{ if(add) listener.onAddCourse(); else listener.onCourse(index); });
                LinearLayout.LayoutParams chipParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(48)); if(course>0) chipParams.setMarginStart(dp(8)); courses.addView(chip,chipParams);
            }
            LinearLayout.LayoutParams coursesParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)); coursesParams.bottomMargin=dp(8); left.addView(courses,coursesParams);
        }
        // A ScrollView takes a single child, so only the ticket or the history panel is placed; in
        // history mode the ticket built above is not shown and the course chips are skipped.
        ScrollView scroll=new ScrollView(activity); scroll.setClipToPadding(false); scroll.addView(showCurrent?ticket:history(activity,lines));
        // Zero height with weight 1 lets the scroll area fill what the course chips leave of the
        // column.
        LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1); scrollParams.topMargin=0; left.addView(scroll,scrollParams);
        row.addView(left,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));

        LinearLayout right=new LinearLayout(activity); right.setOrientation(LinearLayout.VERTICAL);
        // The summary is built only from unsent lines, so sent lines never count toward its totals
        // or the send button.
        right.addView(summary(activity,current,cart,nextCourse,sendRetryAfterSeconds,listener),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Tools by index: pre-bill, change table, discount, order note, kitchen note, move dishes.
        LinearLayout tools=new LinearLayout(activity); String[] glyphs={"⌑","⇄","%","▤","≣","⇥"};
        for (int tool=0; tool<glyphs.length; tool++) {
            // The index passed to onTool is the button's position in glyphs, matching the order
            // listed above.
            final int index=tool; MoviButton button=new MoviButton(activity,glyphs[tool]); button.setOnClickListener(view->listener.onTool(index));
            LinearLayout.LayoutParams toolParams=new LinearLayout.LayoutParams(0,dp(48),1); if(tool>0) toolParams.setMarginStart(dp(8)); tools.addView(button,toolParams);
        }
        LinearLayout.LayoutParams toolsParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)); toolsParams.topMargin=dp(14); right.addView(tools,toolsParams);
        // An empty note shows a muted placeholder instead of the note text.
        TextView note=UiKit.text(activity,orderNote.isEmpty()?"Añadir una nota al pedido…":orderNote,14,orderNote.isEmpty()?UiKit.MUTED:UiKit.INK,false);
        note.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lucide_message_square_text,0,0,0); note.setCompoundDrawablePadding(dp(8));
        // Tapping the note reports tool 3, the same as the fourth tool button.
        note.setCompoundDrawableTintList(UiKit.colors(UiKit.MUTED)); note.setPadding(dp(16),0,dp(16),0); note.setBackground(UiKit.fill(activity,UiKit.SURFACE,14)); note.setOnClickListener(view->listener.onTool(3));
        LinearLayout.LayoutParams noteParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(62)); noteParams.topMargin=dp(14); right.addView(note,noteParams);
        // The rail is 340dp on screens narrower than 1000dp and 405dp otherwise; the left column
        // gets the rest through its weight.
        int railWidth=activity.getResources().getConfiguration().screenWidthDp<1000?340:405; LinearLayout.LayoutParams rightParams=new LinearLayout.LayoutParams(dp(railWidth),LinearLayout.LayoutParams.MATCH_PARENT); rightParams.setMarginStart(dp(22));
        // The row takes weight 1 so it fills the height below the app bar.
        row.addView(right,rightParams); content.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    }

    /**
     * Builds the top bar: back button, table title and a two-segment toggle between current order
     * and history; showCurrent decides which segment is drawn as active.
     */
    private View appBar(Activity activity, int table, int guests, int items, boolean showCurrent, Listener listener) {
        LinearLayout bar=new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(30),0,dp(30),0); bar.setBackground(UiKit.glass(activity,12)); bar.setClipToOutline(true); bar.setElevation(dp(6));
        FrameLayout back=new FrameLayout(activity); back.setBackground(UiKit.fill(activity,UiKit.BACKGROUND,12)); ImageView arrow=new ImageView(activity); arrow.setImageResource(R.drawable.ic_lucide_arrow_left); arrow.setColorFilter(UiKit.INK); back.addView(arrow,new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.CENTER)); back.setContentDescription(UiKit.t(activity,R.string.back_to_tables_desc)); bar.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48))); back.setOnClickListener(view->listener.onBack());
        LinearLayout labels=new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL); labels.setGravity(Gravity.CENTER_VERTICAL);
        // Table numbers are padded to two digits, so table 7 gives "A07 · Pedido" and 123 gives
        // "A123 · Pedido".
        TextView title=UiKit.text(activity,"A"+String.format(Locale.US,"%02d",table)+" · Pedido",22,UiKit.INK,true); title.setGravity(Gravity.CENTER_VERTICAL); labels.addView(title,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
        LinearLayout.LayoutParams labelsParams=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); labelsParams.setMarginStart(dp(16)); bar.addView(labels,labelsParams);
        LinearLayout toggle=new LinearLayout(activity); toggle.setGravity(Gravity.CENTER_VERTICAL); toggle.setPadding(dp(4),dp(4),dp(4),dp(4)); toggle.setBackground(UiKit.fill(activity,UiKit.SEGMENT_TRACK,12)); toggle.setClipToOutline(true);
        // The current segment fires onHistory only while history is shown, so tapping the active
        // segment does nothing.
        LinearLayout currentSegment=new LinearLayout(activity); currentSegment.setGravity(Gravity.CENTER); currentSegment.setPadding(dp(16),0,dp(16),0); currentSegment.setBackground(showCurrent?UiKit.fill(activity,UiKit.SEGMENT_ACTIVE,9):null); currentSegment.setElevation(dp(showCurrent?1:0)); currentSegment.setOnClickListener(view->{ if(!showCurrent) listener.onHistory(); });
        ImageView cartIcon=new ImageView(activity); cartIcon.setImageResource(R.drawable.ic_lucide_shopping_cart); cartIcon.setColorFilter(UiKit.PRIMARY); cartIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); currentSegment.addView(cartIcon,new LinearLayout.LayoutParams(dp(17),dp(17))); TextView currentLabel=UiKit.text(activity,"Pedido actual · "+items,13,UiKit.INK,true); LinearLayout.LayoutParams currentLabelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT); currentLabelParams.setMarginStart(dp(7)); currentSegment.addView(currentLabel,currentLabelParams); toggle.addView(currentSegment,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(48)));
        // Mirror of the current segment: it fires onHistory only while the current order is shown.
        LinearLayout historySegment=new LinearLayout(activity); historySegment.setGravity(Gravity.CENTER); historySegment.setPadding(dp(16),0,dp(16),0); ImageView clockIcon=new ImageView(activity); clockIcon.setImageResource(R.drawable.ic_lucide_clock_3); clockIcon.setColorFilter(UiKit.MUTED); clockIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); historySegment.addView(clockIcon,new LinearLayout.LayoutParams(dp(17),dp(17))); TextView historyLabel=UiKit.text(activity,"Historial",13,UiKit.MUTED,true); LinearLayout.LayoutParams historyLabelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT); historyLabelParams.setMarginStart(dp(7)); historySegment.addView(historyLabel,historyLabelParams); historySegment.setBackground(showCurrent?null:UiKit.fill(activity,UiKit.SEGMENT_ACTIVE,9)); historySegment.setOnClickListener(view->{ if(showCurrent) listener.onHistory(); });
        LinearLayout.LayoutParams historyParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(48)); historyParams.setMarginStart(dp(4)); toggle.addView(historySegment,historyParams);
        bar.addView(toggle,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(48))); return bar;
    }

    /**
     * Builds the totals card and the send button from the unsent lines and the optional server
     * cart.
     */
    private LinearLayout summary(Activity activity, List<JSONObject> current, JSONObject cart, Integer nextCourse, long sendRetryAfterSeconds, Listener listener) {
        LinearLayout panel=panel(activity); panel.addView(UiKit.text(activity,"Resumen del pedido",18,UiKit.INK,true));
        // Each line adds price_subtotal, else subtotal, else price_unit × quantity (quantity 1 if
        // missing): price_unit 4.5 and quantity 2 with no subtotal adds 9.0. pending becomes true
        // if any unsent line exists, draft if any has _local_draft.
        double local=0; boolean draft=false; boolean pending=false; for(JSONObject line:current){ local += line.optDouble("price_subtotal", line.optDouble("subtotal", line.optDouble("price_unit")*line.optDouble("quantity",1))); draft=draft || line.optBoolean("_local_draft"); pending=true; }
        // Server totals are used only when no line is a local draft
        double untaxed=local; double tax=0; double totalAmount=local;
        // Each server total falls back in turn: amount_untaxed, then subtotal, then the local sum;
        // amount_tax, then tax, then 0; amount_total, then total, then untaxed + tax.
        if(!draft&&cart!=null){ untaxed=cart.optDouble("amount_untaxed", cart.optDouble("subtotal",local)); tax=cart.optDouble("amount_tax", cart.optDouble("tax",0)); totalAmount=cart.optDouble("amount_total", cart.optDouble("total",untaxed+tax)); }
        // A non-empty taxes array gives one row per group, skipping null entries, labelled with
        // its name (default Impuesto) and its rates, so rates 10 and 21 add " · 10.0%, 21.0%";
        // otherwise a single Impuestos row appears only when the tax's magnitude is above 0.004.
        amount(activity,panel,"Subtotal",untaxed,false); JSONArray taxes = (!draft && cart != null) ? cart.optJSONArray("taxes") : null; if (taxes != null && taxes.length() > 0) { for (int index = 0; index < taxes.length(); index++) { JSONObject group = taxes.optJSONObject(index); if (group == null) continue; JSONArray rates = group.optJSONArray("rates"); String rateLabel = ""; if (rates != null && rates.length() > 0) { ArrayList<String> formattedRates = new ArrayList<>(); for (int rateIndex = 0; rateIndex < rates.length(); rateIndex++) formattedRates.add(String.format(Locale.US, "%s%%", rates.optDouble(rateIndex))); rateLabel = " · " + TextUtils.join(", ", formattedRates); } amount(activity, panel, group.optString("name", "Impuesto") + rateLabel, group.optDouble("amount"), false); } } else if (Math.abs(tax) > 0.004) { amount(activity, panel, "Impuestos", tax, false); }
        amount(activity,panel,"Total",totalAmount,true);
        // The button appears when there are unsent lines or a next course; unsent lines win, so
        // pending false with nextCourse 3 reads "Fire Curso 3" and sends onSend(false).
        // sendPending is captured once so the label, the cooldown label and the callback flag
        // agree.
        if(pending||nextCourse!=null){ boolean sendPending=pending; MoviButton send=new MoviButton(activity,sendPending?"Enviar a cocina":"Fire Curso "+nextCourse).asAccent(); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)); params.topMargin=dp(15); panel.addView(send,params); send.setOnClickListener(view->listener.onSend(sendPending)); if (sendRetryAfterSeconds > 0) bindCooldown(send, sendPending ? "Enviar a cocina" : "Fire Curso " + nextCourse, sendRetryAfterSeconds); }
        return panel;
    }

    // Keeps the button disabled with a countdown until the cooldown ends, rounding remaining seconds up
    private void bindCooldown(MoviButton button, String label, long seconds) { final long end=SystemClock.elapsedRealtime()+seconds*1000L; final Handler handler=new Handler(Looper.getMainLooper()); Runnable tick=new Runnable(){ @Override public void run(){ if(!button.isAttachedToWindow()) return; long left=Math.max(0,(end-SystemClock.elapsedRealtime()+999)/1000); if(left==0){ button.setEnabled(true); button.setAlpha(1f); button.setText(label); return; } button.setEnabled(false); button.setAlpha(.62f); button.setText(String.format(Locale.US,"Espera %d:%02d",left/60,left%60)); handler.postDelayed(this,250); }}; button.post(tick); }

    /**
     * Lists at most three printed lines, newest first, by walking lines from the end and skipping
     * unsent ones.
     */
    private LinearLayout history(Activity activity, List<JSONObject> lines) {
        LinearLayout panel=panel(activity); LinearLayout top=new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(UiKit.text(activity,"Historial",18,UiKit.INK,true),new LinearLayout.LayoutParams(0,dp(40),1)); TextView all=UiKit.text(activity,"Ver todo  ›",12,UiKit.PRIMARY,true); all.setGravity(Gravity.CENTER_VERTICAL|Gravity.END); top.addView(all,new LinearLayout.LayoutParams(dp(90),dp(40))); panel.addView(top);
        // The heading comes from the running count, not from the line: the first line found is
        // "Añadido #03", the second "Añadido #02", the third "Pedido inicial #01". The price uses
        // price_subtotal, else subtotal.
        int count=0; for(int i=lines.size()-1;i>=0&&count<3;i--){ JSONObject line=lines.get(i); if(!line.optBoolean("printed")) continue; count++; LinearLayout item=new LinearLayout(activity); item.setGravity(Gravity.CENTER_VERTICAL); View dot=new View(activity); dot.setBackground(UiKit.fill(activity,UiKit.SUCCESS,5)); item.addView(dot,new LinearLayout.LayoutParams(dp(10),dp(10))); LinearLayout text=new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.addView(UiKit.text(activity,count==3?"Pedido inicial #01":"Añadido #0"+(4-count),14,UiKit.INK,true)); text.addView(UiKit.text(activity,line.optString("name")+" ×"+line.optInt("quantity",1),12,UiKit.MUTED,false)); text.addView(UiKit.text(activity,UiKit.t(activity,R.string.cart_status_sent),12,UiKit.SUCCESS_TEXT,true)); LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,dp(68),1); textParams.setMarginStart(dp(12)); item.addView(text,textParams); item.addView(UiKit.text(activity,money(line.optDouble("price_subtotal", line.optDouble("subtotal"))),14,UiKit.INK,true)); LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(82)); itemParams.topMargin=dp(4); panel.addView(item,itemParams); }
        // With no printed lines the panel shows only its header and this message.
        if(count==0){ panel.addView(UiKit.text(activity,"Todavía no hay pedidos enviados",12,UiKit.MUTED,false),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54))); } return panel;
    }

    /**
     * Shared card style for the summary and history panels: vertical, 20dp padding on every side
     * and a rounded surface-colored fill.
     */
    private LinearLayout panel(Activity activity){LinearLayout view=new LinearLayout(activity);view.setOrientation(LinearLayout.VERTICAL);view.setPadding(dp(20),dp(20),dp(20),dp(20));view.setBackground(UiKit.fill(activity,UiKit.SURFACE,18));return view;}
    /**
     * amount adds one label and value row; the total row is taller, larger and in the primary
     * color. money formats with Spanish grouping and exactly two decimals plus " €", so 12345.5
     * gives "12.345,50 €" and 0.004 gives "0,00 €".
     */
    private void amount(Activity activity,LinearLayout panel,String label,double value,boolean total){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(UiKit.text(activity,label,total?16:13,total?UiKit.INK:UiKit.MUTED,total),new LinearLayout.LayoutParams(0,dp(total?48:32),1));row.addView(UiKit.text(activity,money(value),total?24:14,total?UiKit.PRIMARY:UiKit.INK,true),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(total?48:32)));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(total?48:32));params.topMargin=dp(total?10:4);panel.addView(row,params);}    private static String money(double value){NumberFormat format=NumberFormat.getNumberInstance(new Locale("es","ES"));format.setMinimumFractionDigits(2);format.setMaximumFractionDigits(2);return format.format(value)+" €";}
    /**
     * Spanish ordinal suffix: 1 gives "1.er", any other number, such as 3, gives "3.º".
     */
    private String ordinal(int course){return course==1?"1.er":course+".º";}
    /**
     * Converts dp to pixels through UiKit using this view's context.
     */
    private int dp(int value){return UiKit.dp(getContext(),value);}
}
