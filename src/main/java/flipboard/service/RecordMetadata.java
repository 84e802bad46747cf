/*
 * Lazily loads and decodes the metadata map stored in a record's database row. The first read
 * through filterMetadata, equals or hashCode queries the record's table by id, decodes the blob
 * into a map and caches it. parseMetadata can also fill the cache directly. A missing row, a NULL
 * blob or a query error leaves an empty map, so the map is never null after loading.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import serialization.BinaryDecoder;

import flipboard.util.FlipLog;

import java.util.Map;

import app.util.StringFormatter;
import app.util.StringUtils;

public class RecordMetadata {
    static final FlipLog log = FlipboardManager.getFlipboardManager().getLogger();
    RecordRef ref;
    Map<String, Object> metadata;

    public RecordMetadata(RecordRef ref) {
        this.ref = ref;
    }

    private Map<String, Object> getMetadata() {
        if (this.metadata == null) {
            this.load();
        }
        return this.metadata;
    }

    private void load() {
        FlipboardManager.getFlipboardManager().queryTable(this.ref.getTable(), new DatabaseHandler(){

            @Override
            public void execute() {
                try {
                    this.rawQuery(StringFormatter.format("select metadata from %s where id=?", new Object[]{this.table}), String.valueOf(RecordMetadata.this.ref.getId2()));
                    if (this.cursor.moveToNext()) {
                        RecordMetadata.this.parseMetadata(this.getBlob("metaData"));
                    }
                } catch (Exception e) {
                    log.warn("Unexpected exception: %s loading %s.%d.metadata", new Object[]{e, this.table, RecordMetadata.this.ref.getId2()});
                }
                // Runs after the try so that a failed query or a missing row still ends with an
                // empty map and no reload on the next read.
                if (RecordMetadata.this.metadata == null) {
                    RecordMetadata.this.metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> filterMetadata(String filter) {
        return StringUtils.filter(this.getMetadata(), filter);
    }

    public void parseMetadata(byte[] data) {
        if (data != null) {
            this.metadata = (Map<String, Object>)BinaryDecoder.decode(data, Map.class);
        } else {
            this.metadata = new ArrayMap<>();
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof RecordMetadata && this.getMetadata().equals(((RecordMetadata)obj).getMetadata());
    }

    public int hashCode() {
        return this.getMetadata().hashCode();
    }

    /**
     * Does not trigger a load, unlike equals and hashCode.
     */
    public String toString() {
        if (this.metadata == null) {
            return "<not loaded>";
        }
        return BinaryDecoder.encode(this.metadata);
    }

}
