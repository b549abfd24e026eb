package app.golive;

import com.calvivex.app.GoLive.PostIncidentForGoLive;

import app.outbox.OutboxItem;

import d.g.f.b0.a_2;

import java.util.List;

/**
 * Carries List<OutboxItem> as a_2's type argument so it can be read at runtime.
 */
public class IncidentListTypeToken extends a_2<List<OutboxItem>> {
    public IncidentListTypeToken(PostIncidentForGoLive postIncidentForGoLive) {
    }
}
