/*
 * Holds a snapshot stamped at construction time as an ordered list of key-value properties.
 * putProperty appends one property per call, creates the list lazily and drops keys that
 * ValidityUtil rejects. Duplicate keys are kept as separate entries. getProperites returns the
 * live list, which stays null until putProperty is first called.
 */
package sse.ngts.val2legacy.internalmonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sse.ngts.common.model.Model;
import sse.ngts.common.util.ValidityUtil;

/**
 * 某一器件内部的一个点快照。
 * 
 * 一个点的快照由一个或多个属性组成。
 * 
 */
public class DumpPiece extends Model {
    /**
     * Set once when the piece is constructed; no setter changes it.
     */
    private Date createTime = new Date();
    private List<Property> properites;

    /**
     * 添加一个属性。
     * 
     * @param key
     *            属性key
     * @param value
     *            属性value
     */
    public void putProperty(String key, Object value) {
        // The list is created before the key check, so even a rejected call makes getProperites
        // non-null.
        if (properites == null) {
            properites = new ArrayList<Property>();
        }

        if (!ValidityUtil.isValid(key)) {
            return;
        }

        // Fields of the inner class are private but can be reached from the outer class, which is
        // the only place they are set.
        Property p = new Property();
        p.key = key;
        p.value = value;
        properites.add(p);
    }

    public List<Property> getProperites() {
        return properites;
    }

    /**
     * 创建时间
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * 点的属性
     * 
     */
    public class Property extends Model {
        private String key;
        private Object value;

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        /**
         * The key's hash code widened to long, or 0 for a null key; different keys can share an
         * id.
         */
        public long getId() {
            if (key == null) {
                return 0;
            } else {
                return key.hashCode();
            }
        }
    }
}
