package app.golive;

import com.calvivex.app.GoLive.PostIncidentForGoLive;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Carries List<OutboxItem> as TypeToken's type argument so it can be read at runtime.
 */
public class LiveListTypeToken extends TypeToken<List<OutboxItem>> {
    public LiveListTypeToken(PostIncidentForGoLive.SubmitIncidentTask submitIncidentTask) {
    }
}
