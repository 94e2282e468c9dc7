package rogo.iot.module.platform.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTPlatform;

/**
 * The store as AppDao uses it (AppDao itself does not compile yet): two entity classes, one keyed by an inherited
 * field, one by a composite key.
 */
class MemoryDaoTest {
    /**
     * mac is the key of Device through inheritance.
     */
    static class Node {
        @DaoPrimary
        String mac;
        String uuid;
    }

    @DaoEntity(tableName = "Device")
    static class Device extends Node {
        @DaoField("groupId")
        String groupId;
        int[] elementIds;
        @DaoFieldConverter(UpperCaseConverter.class)
        String note;

        Device() {
        }

        Device(String mac, String uuid, String groupId) {
            this.mac = mac;
            this.uuid = uuid;
            this.groupId = groupId;
        }
    }

    /**
     * Rows are keyed by entityId and entity together.
     */
    @DaoEntity(tableName = "Sync")
    static class Sync {
        @DaoPrimary
        String entityId;
        @DaoPrimary
        int entity;
        String updatedAt;

        Sync() {
        }

        Sync(String entityId, int entity, String updatedAt) {
            this.entityId = entityId;
            this.entity = entity;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Only the write side changes the value, so a read returns the uppercased text.
     */
    public static class UpperCaseConverter implements DaoColumnConverter<String> {
        @Override
        public Object fromStringToOBj(String value) {
            return value;
        }

        @Override
        public String fromObjToString(Object value) {
            return ((String) value).toUpperCase();
        }
    }

    private final IDao dao = new MemoryDao(new Class[]{Device.class, Sync.class}, cls -> null);

    private void saveSample() {
        dao.insertOrReplace(new Device("m1", "u1", "g1"));
        dao.insertOrReplace(new Device("m2", "u2", "g1"));
        dao.insertOrReplace(new Device("m3", "u3", "g2"));
        dao.insertOrReplace(new Sync("u1", 1, "t1"));
        dao.insertOrReplace(new Sync("u1", 2, "t2"));
    }

    private static Set<String> macs(Collection<? extends Node> nodes) {
        return nodes.stream().map(n -> n.mac).collect(Collectors.toSet());
    }

    @Test
    void readsBackByOneOrSeveralKeys() {
        saveSample();
        assertEquals("u2", dao.getItem(Device.class, "mac", "m2").uuid);
        // uuid is declared on Node, so the declaring class is passed.
        assertEquals("m3", dao.getItem(Device.class, Node.class, "uuid", "u3").mac);
        assertEquals("t2", dao.getItem(Sync.class, new String[]{"entityId", "entity"}, "u1", 2).updatedAt);
        // A missing composite key gives null.
        assertNull(dao.getItem(Sync.class, new String[]{"entityId", "entity"}, new Object[]{"u1", 3}));
    }

    @Test
    void getItemsFiltersByColumn() {
        saveSample();
        assertEquals(Set.of("m1", "m2"), macs(dao.getItems(Device.class, Node.class, "groupId", "g1")));
        assertEquals(3, dao.getAll(Device.class).size());
        assertTrue(dao.getItems(Device.class, "groupId", "none").isEmpty());
    }

    @Test
    void savingTheSameKeyUpdatesTheRowAndRowsAreCopies() {
        saveSample();
        Device device = dao.getItem(Device.class, "mac", "m1");
        device.groupId = "g3";
        device.elementIds = new int[]{1, 2};
        // Same key, so the row is updated and the count stays at 3.
        dao.insertOrReplace(device);
        // Changes made after the save must not reach the stored row.
        device.groupId = "changed after save";
        device.elementIds[0] = 9;

        Device read = dao.getItem(Device.class, "mac", "m1");
        assertEquals("g3", read.groupId);
        assertArrayEquals(new int[]{1, 2}, read.elementIds);
        assertEquals(3, dao.getAll(Device.class).size());
    }

    @Test
    void removesOneRow() {
        saveSample();
        dao.removeItem(new Device("m1", null, null));
        // getRemoveItem returns the row and removes it, leaving only m3.
        assertEquals("u2", dao.getRemoveItem(Device.class, "uuid", "u2").uuid);
        dao.removeItem(Sync.class, new String[]{"entityId", "entity"}, new Object[]{"u1", 1});
        assertEquals(Set.of("m3"), macs(dao.getAll(Device.class)));
        assertEquals(1, dao.getAll(Sync.class).size());
    }

    @Test
    void clearDbEmptiesEveryTable() {
        saveSample();
        dao.clearDb();
        assertTrue(dao.getAll(Device.class).isEmpty());
        assertTrue(dao.getAll(Sync.class).isEmpty());
    }

    @Test
    void convertedFieldsGoThroughTheirConverter() {
        Device device = new Device("m1", "u1", "g1");
        device.note = "kitchen";
        dao.insertOrReplace(device);
        assertEquals("KITCHEN", dao.getItem(Device.class, "mac", "m1").note);
    }

    @Test
    void facDaoKeepsOneStorePerName() {
        // Stores are kept per name for the JVM. A re-run inserts the same key again, so the count
        // stays 1.
        IDao store = IoTPlatform.facDao("test", 1, new Class[]{Sync.class}, cls -> null, null);
        store.insertOrReplace(new Sync("u9", 1, "t"));
        assertEquals(1, IoTPlatform.facDao("test", 1, new Class[]{Sync.class}, cls -> null, null).getAll(Sync.class).size());
    }
}
