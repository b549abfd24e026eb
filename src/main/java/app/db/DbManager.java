/*
 * Static helpers over Sugar ORM. query and findById hand their arguments straight to SugarRecord,
 * and getDatabase reaches the SQLiteDatabase that SugarContext holds, so raw SQL runs on the same
 * database that Sugar maps its records into.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The app's access to its Sugar ORM database (SugarContext.init runs in the Application).
 */
public final class DbManager {
    private DbManager() {
    }

    public static <T> List<T> query(Class<T> type, String where, String[] args, String groupBy, String orderBy, String limit) {
        return SugarRecord.find(type, where, args, groupBy, orderBy, limit);
    }

    public static <T> T findById(Class<T> type, long id) {
        return SugarRecord.findById(type, id);
    }

    /** Sugar's own database; Sugar keeps its handle to itself, so it is read by reflection. */
    public static SQLiteDatabase getDatabase() {
        try {
            // getSugarDb is looked up by name and made accessible before it is invoked. If Sugar
            // lacks the method or the call fails, the checked ReflectiveOperationException is
            // rethrown as an unchecked IllegalStateException.
            Method sugarDb = SugarContext.class.getDeclaredMethod("getSugarDb");
            sugarDb.setAccessible(true);
            return ((SugarDb) sugarDb.invoke(SugarContext.getSugarContext())).getDB();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
