/*
 * Carries the two UHF parameter sets, select and query, back to callers. Code in the package
 * builds the nested objects and stores them through the package-private setters, and callers read
 * them through the public Get methods. A field stays null until its setter has been called.
 */
package pelvatia.kdc.sdk;

/**
 * UHF Result Parameter Class
 */

public class UHFResult {

    /**
     * SelectParameter object
     */
    private SelectParameter selectParameter;

    /**
     * QueryParameter object
     */
    private QueryParameter queryParameter;

    /**
     * Package-private, so instances come only from code in pelvatia.kdc.sdk, which then fills them
     * through the setters.
     */
    UHFResult() {

    }

    /**
     * Get SelectParameter object
     *
     * @return SelectParameter object
     */
    public SelectParameter GetSelectParameter() {
        // Returns null if setSelectParameter was never called on this instance.
        return selectParameter;
    }

    void setSelectParameter(SelectParameter selectParameter) {
        this.selectParameter = selectParameter;
    }

    /**
     * Get QueryParameter object
     *
     * @return QueryParameter object
     */
    public QueryParameter GetQueryParameter() {
        return queryParameter;
    }

    void setQueryParameter(QueryParameter queryParameter) {
        this.queryParameter = queryParameter;
    }

    /**
     * Every value is fixed by the constructor and no setters exist. The only exception is
     * maskData, whose array contents stay reachable by reference.
     */
    public static class SelectParameter {
        private int target;
        private int action;
        private KDCConstants.UHFMemoryBank memBank;
        private int pointer;
        private int length;
        private byte[] maskData;
        private boolean isTruncated;

        SelectParameter(int target, int action, KDCConstants.UHFMemoryBank memBank, int pointer, int length, byte[] maskData, boolean isTruncated) {
            this.target = target;
            this.action = action;
            this.memBank = memBank;
            this.pointer = pointer;
            this.length = length;
            // Stores the caller's array reference without copying it. Changes made to that array
            // later also show through GetMaskData.
            this.maskData = maskData;
            this.isTruncated = isTruncated;
        }

        public int GetTarget() {
            return target;
        }

        public int GetAction() {
            return action;
        }

        public KDCConstants.UHFMemoryBank GetMemoryBank() {
            return memBank;
        }

        public int GetPointer() {
            return pointer;
        }

        public int GetLength() {
            return length;
        }

        /**
         * Returns the stored array itself, so a caller that writes into it changes this object's
         * mask data.
         */
        public byte[] GetMaskData() {
            return maskData;
        }

        public boolean IsTruncated() {
            return isTruncated;
        }
    }

    /**
     * A plain holder whose seven int values are set once by the package-private constructor and
     * exposed unchanged by the getters.
     */
    public static class QueryParameter {
        private int dr;
        private int cycle;
        private int tRext;
        private int sel;
        private int session;
        private int target;
        private int slotNum;

        QueryParameter(int dr, int cycle, int tRext, int sel, int session, int target, int slotNum) {
            this.dr = dr;
            this.cycle = cycle;
            this.tRext = tRext;
            this.sel = sel;
            this.session = session;
            this.target = target;
            this.slotNum = slotNum;
        }

        public int GetDr() {
            return dr;
        }

        /**
         * Note the name mismatch: the getter is called GetCycles but reads the field named cycle.
         */
        public int GetCycles() {
            return cycle;
        }

        public int GetTRext() {
            return tRext;
        }

        public int GetSel() {
            return sel;
        }

        public int GetSession() {
            return session;
        }

        public int GetTarget() {
            return target;
        }

        public int GetSlotNum() {
            return slotNum;
        }
    }
}
