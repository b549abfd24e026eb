/*
 * Shows one row per vital-sign reading with its title, average text, icon, value and a read-only
 * vertical meter. For rows named Temperature, Respiration or Heart Rate, in any letter case, the
 * value in id is parsed as a float with its unit suffix removed. It is then mapped to one of
 * several meter positions and a green or red background, with green only for the middle band.
 * Other names show the raw id and leave the meter and background as a previous bind set them. A
 * value that does not parse ends the row's binding early, but the touch blocker is still attached.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.CustomViews.VerticalSeekBar;
import com.calvivex.app.R;

import app.model.ChannelItem2;

import java.util.ArrayList;

public class VitalsAdapter extends RecyclerView.Adapter<VitalsAdapter.VitalsViewHolder> {

    /**
     * Same list object as passed in; the adapter does not copy it.
     */
    public ArrayList<ChannelItem2> readings;
    public Context context;


    /**
     * Static, so it holds no reference to the adapter.
     */
    public static class VitalsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView,resultView,averageView;
        public ImageView iconView;
        public VerticalSeekBar meterBar;


        public VitalsViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_kiosk_item);
            resultView = itemView.findViewById(R.id.result_view_kiosk);
            averageView = itemView.findViewById(R.id.average_kiosk_item);
            iconView = itemView.findViewById(R.id.kiosk_image);
            meterBar = itemView.findViewById(R.id.kiosk_meter);
        }
    }


    public VitalsAdapter(Context context, ArrayList<ChannelItem2> items){
        this.readings = items;
        this.context = context;
    }

    @Override
    public VitalsAdapter.VitalsViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.kiosk_list_raw, parent, false);
        return new VitalsViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(VitalsViewHolder holder, int position) {
        try {
            ChannelItem2 item = readings.get(position);
            holder.titleView.setText(item.name);
            holder.averageView.setText("My average: "+item.description);
            // Set first for every row; the three named cases below may overwrite it with a unit
            // added.
            holder.resultView.setText(item.id);
            holder.iconView.setImageDrawable(item.icon);
            if(item.name.equalsIgnoreCase("Temperature")){
                String newResult;
                // A value that already contains F is parsed from the text before the first F, so
                // "98.6 F" parses as 98.6 and is shown unchanged; a bare "98.6" is shown as "98.6
                // F".
                if(item.id.contains("F")){
                    newResult=item.id.split("F")[0].trim();
                    holder.resultView.setText(item.id);
                } else {
                    newResult=item.id;
                    holder.resultView.setText(newResult + " F");
                }
                boolean colorFlag = false ;
                // Temperature bands: below 92.4 gives 8, 92.4 to 94.0 gives 18, above 94.1 and
                // below 97 gives 30, 97 up to but not including 100 gives 50, 100 to 105 gives 75,
                // and anything else gives 93. For example, 98.6 gives 50.
                if(Float.valueOf(newResult)<Float.valueOf("92.4")){
                    holder.meterBar.setProgress(8);
                }else if(Float.valueOf(newResult)>=Float.valueOf("92.4") && Float.valueOf(newResult)<=Float.valueOf("94.0")){
                    holder.meterBar.setProgress(18);
                }else if(Float.valueOf(newResult)>Float.valueOf("94.1") && Float.valueOf(newResult)<Float.valueOf("97")){
                    holder.meterBar.setProgress(30);
                } else if(Float.valueOf(newResult)>=Float.valueOf("97") && Float.valueOf(newResult)<Float.valueOf("100")){
                    holder.meterBar.setProgress(50);
                    colorFlag = true;
                } else if(Float.valueOf(newResult)>=Float.valueOf("100") && Float.valueOf(newResult)<=Float.valueOf("105")){
                    holder.meterBar.setProgress(75);
                } else {
                    holder.meterBar.setProgress(93);
                }
                // Only the 50 band is green; 101, for example, gives 75 and a red background.
                if (colorFlag) {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_green_round));
                } else {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_red_round));
                }
            }
            if(item.name.equalsIgnoreCase("Respiration")){
                String newResult;
                // Same suffix handling with BrPM: "16 BrPM" parses as 16, and a bare "16" is shown
                // as "16 BrPM".
                if(item.id.contains("BrPM")){
                    newResult=item.id.split("BrPM")[0].trim();
                    holder.resultView.setText(item.id);
                } else {
                    newResult=item.id;
                    holder.resultView.setText(newResult + " BrPM");
                }
                boolean colorFlag  = false;
                // Respiration bands: below 6 gives 8, 6 to 9 gives 18, above 9 and below 12 gives
                // 30, 12 up to but not including 25 gives 50 and green, 25 to 28 gives 75, and
                // anything else gives 93. So 16 is green at 50, and 30 is red at 93.
                if(Float.valueOf(newResult)<Float.valueOf("6")){
                    holder.meterBar.setProgress(8);
                }else if(Float.valueOf(newResult)>=Float.valueOf("6") && Float.valueOf(newResult)<=Float.valueOf("9")){
                    holder.meterBar.setProgress(18);
                }else if(Float.valueOf(newResult)>Float.valueOf("9") && Float.valueOf(newResult)<Float.valueOf("12")){
                    holder.meterBar.setProgress(30);
                } else if(Float.valueOf(newResult)>=Float.valueOf("12") && Float.valueOf(newResult)<Float.valueOf("25")){
                    holder.meterBar.setProgress(50);
                    colorFlag = true;
                } else if(Float.valueOf(newResult)>=Float.valueOf("25") && Float.valueOf(newResult)<=Float.valueOf("28")){
                    holder.meterBar.setProgress(75);
                } else {
                    holder.meterBar.setProgress(93);
                }
                if (colorFlag) {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_green_round));
                } else {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_red_round));
                }
            }
            if(item.name.equalsIgnoreCase("Heart Rate")){
                String newResult;
                // Same suffix handling with BPM: "72 BPM" parses as 72, and a bare "72" is shown
                // as "72 BPM".
                if(item.id.contains("BPM")){
                    newResult=item.id.split("BPM")[0].trim();
                    holder.resultView.setText(item.id);
                } else {
                    newResult=item.id;
                    holder.resultView.setText(newResult + " BPM");
                }
                boolean colorFlag =false ;
                // Heart rate bands: 30 or less gives 10, above 30 up to 40 gives 30, above 40 and
                // below 120 gives 50 and green, 120 to 130 gives 75, and anything else gives 93.
                // So 72 is green and 135 is red at 93.
                if(Float.valueOf(newResult)<=Float.valueOf("30")){
                    holder.meterBar.setProgress(10);
                }else if(Float.valueOf(newResult)>Float.valueOf("30") && Float.valueOf(newResult)<=Float.valueOf("40")){
                    holder.meterBar.setProgress(30);
                }else if(Float.valueOf(newResult)>Float.valueOf("40") && Float.valueOf(newResult)<Float.valueOf("120")){
                    holder.meterBar.setProgress(50);
                    colorFlag = true;
                } else if(Float.valueOf(newResult)>=Float.valueOf("120") && Float.valueOf(newResult)<=Float.valueOf("130")){
                    holder.meterBar.setProgress(75);
                } else {
                    holder.meterBar.setProgress(93);
                }
                if (colorFlag) {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_green_round));
                } else {
                    holder.resultView.setBackgroundDrawable(context.getDrawable(R.drawable.button_bg_red_round));
                }
            }
        } catch(NumberFormatException exception){
            exception.printStackTrace();
        }
        // Placed outside the try, so it is attached even after a parse failure. Returning true
        // consumes every touch, so the user cannot drag the meter.
        holder.meterBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared readings list, so changes made by the caller show
        // after the next notify.
        return readings.size();
    }

}
