// Stand-in for the host platform: the table of an entity's header or entry, with a stable id.
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
    public static class TableDefine {
        private final Long tableId;

        TableDefine(Long tableId) {
            this.tableId = tableId;
        }

        public Long getTableId() {
            return tableId;
        }
    }

    public static TableDefine loadTableDefine(String entity, String entry) {
        return new TableDefine((long) (entity + "." + entry).hashCode() & 0xffffffffL);
    }
}
