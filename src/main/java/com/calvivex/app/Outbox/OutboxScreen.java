/*
 * Lists the stored outbox entries. load() parses the outbox JSON held by SessionManager into
 * OutboxItem objects and hands them to a new OutboxAdapter. A receiver registered in onCreate and
 * removed in onDestroy calls load() on each outbox update, such as the one BaseConnection in
 * PostAnIncident sends after an upload.
 */
package com.calvivex.app.Outbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.adapters.OutboxAdapter;
import app.outbox.OutboxItem;
import app.service.SessionManager;

/**
 * The outbox: the reports not sent yet. A tap on one offers to send it again or to remove it. The
 * list is read again whenever the outbox changes (com.calvivex.UPDATE_OUTBOX).
 */
public class OutboxScreen extends AppCompatActivity {
    public RecyclerView outboxList;
    public OutboxAdapter adapter;

    /**
     * onReceive runs on the main thread, so load() can swap the adapter directly.
     */
    private final BroadcastReceiver outboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outbox_screen);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.home_outbox);
        findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        outboxList = findViewById(R.id.outbox_list);
        outboxList.setLayoutManager(new LinearLayoutManager(this));
        // The first load comes before the receiver is registered, so the stored outbox is shown
        // even if no update ever arrives.
        load();
        IntentFilter filter = new IntentFilter("com.calvivex.UPDATE_OUTBOX");
        // From Tiramisu on, the receiver is registered as not exported, so only the app itself and
        // the system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(outboxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(outboxReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered would keep this
        // activity alive.
        unregisterReceiver(outboxReceiver);
        super.onDestroy();
    }

    /** Shows the stored outbox. */
    public void load() {
        // Gson returns null for an empty or missing outbox string. That becomes an empty list, so
        // the adapter never gets null. Each call builds a fresh adapter.
        List<OutboxItem> items = new Gson().fromJson(SessionManager.getInstance(this).getOutboxJson(),
                new TypeToken<List<OutboxItem>>() {
                }.getType());
        adapter = new OutboxAdapter(this, items == null ? new ArrayList<>() : items);
        outboxList.setAdapter(adapter);
    }
}
