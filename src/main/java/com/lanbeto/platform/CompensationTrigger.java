package com.lanbeto.platform;

import java.io.ObjectInputStream;

/**
 * CompensationTrigger is implemented by a class that wants its
 * uponConflict() method called when a conflict is detected.
 * <p>
 * See also: {@link DeleteTrigger} to add functionality to the time of object
 * deletion.
 */
public interface CompensationTrigger {
    /**
     * Conflict types submitted in conflict notifications.
     */
    enum ConflictType {
        /**
         * State fields conflict.
         */
        STATE_CONFLICT,

        /**
         * Key fields conflict.
         */
        KEY_CONFLICT,

        /**
         * An object of the class type has been added.
         */
        ADDED_INSTANCE
    }

    /**
     * When a conflict is detected then uponConflict is called.
     *
     * @param conflictInfo information about the conflict
     * @param stream stream holding the conflict data
     */
    void uponConflict(ConflictInfo conflictInfo, ObjectInputStream stream);

    /**
     * Class to hold information about the conflict.
     */
    class ConflictInfo {
        /**
         * Set only by the constructor.
         */
        private ConflictType m_conflictType;
        private boolean m_isMismatched;

        /**
         * Get the conflict type.
         */
        public ConflictType getConflictType() {
            return m_conflictType;
        }

        /**
         * Whether the conflict is marked as mismatched.
         */
        public boolean isMismatched() {
            return m_isMismatched;
        }

        // conflictType is the ordinal of a ConflictType value.
        ConflictInfo(int conflictType, boolean isMismatched) {
            // conflictType must be a valid ordinal from 0 to 2. Reordering ConflictType changes
            // which value each number maps to. An out-of-range number throws
            // ArrayIndexOutOfBoundsException.
            m_conflictType = ConflictType.values()[conflictType];
            m_isMismatched = isMismatched;
        }
    }
}
