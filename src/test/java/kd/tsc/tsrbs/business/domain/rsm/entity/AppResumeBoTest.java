/*
 * Checks how AppResumeBo gives access to resume entries: the entry map, the two list reads that
 * filter by entry name, the copy constructor, and Java serialisation. Rows are built in memory
 * with only a name, and only the internal recruitment test writes metadata rows to Store.
 */
package kd.tsc.tsrbs.business.domain.rsm.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrbs.BackEndTestBase;

class AppResumeBoTest extends BackEndTestBase {

    private static final String METADATA = "tsrbd_rsmmetadata";

    /**
     * A bare row of the entity with only its name set, which is enough to tell entries apart.
     */
    private static DynamicObject row(String entityName, String name) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("name", name);
        return row;
    }

    @Test
    void entriesReadBackAndEntryListIsLimitedToTheSubPages() {
        // getEntry gives back whatever was set. getEntryList answers only for the standard resume
        // sub-pages, so custom gives an empty list.
        AppResumeBo bo = new AppResumeBo(row("tsrbd_rsm", "Ann"));
        bo.setEntry("workexp", Collections.singletonList(row("workexp", "Acme")));
        bo.setEntry("custom", Collections.singletonList(row("custom", "Other")));

        assertEquals("Acme", bo.getEntry("workexp").get(0).getString("name"));
        assertEquals("Acme", bo.getEntryList("workexp").get(0).getString("name"));
        assertEquals(1, bo.getEntry("custom").size());
        assertTrue(bo.getEntryList("custom").isEmpty());
    }

    @Test
    void irReadsAreLimitedToTheInternalRecruitmentMetadata() {
        // Metadata of form tsirm_srrsm lists irexp under type 3 and workexp only under type 1. The
        // IR reads accept only the type 3 names, so workexp reads empty through both of them.
        save(METADATA, "formid", "tsirm_srrsm", "rsmtype", "3", "entryname", "irexp");
        save(METADATA, "formid", "tsirm_srrsm", "rsmtype", "1", "entryname", "workexp");
        AppResumeBo bo = new AppResumeBo();
        bo.setEntry("irexp", Collections.singletonList(row("irexp", "Move")));
        bo.setEntry("workexp", Collections.singletonList(row("workexp", "Acme")));

        assertEquals("Move", bo.getEntryIR("irexp").get(0).getString("name"));
        assertEquals("Move", bo.getEntryListIR("irexp").get(0).getString("name"));
        assertTrue(bo.getEntryIR("workexp").isEmpty());
        assertTrue(bo.getEntryListIR("workexp").isEmpty());
    }

    @Test
    void copySharesTheEntriesAndTheObjectSerialisesWithThem() throws Exception {
        AppResumeBo bo = new AppResumeBo(row("tsrbd_rsm", "Ann"), row("tsrbd_delivery", "D1"));
        // The copy shares its entries with the original, so an entry set on the copy is seen
        // through bo.
        new AppResumeBo(bo).setEntry("educationexp", Collections.singletonList(row("educationexp", "University")));
        assertEquals("University", bo.getEntry("educationexp").get(0).getString("name"));

        // A round trip through Java serialisation keeps the resume row and the entries.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bo);
        }
        AppResumeBo read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (AppResumeBo) in.readObject();
        }
        assertEquals("Ann", read.getRsm().getString("name"));
        assertEquals("University", read.getEntryList("educationexp").get(0).getString("name"));
    }
}
