package com.galvivo;

/**
 * 권한 안내 화면에 쓰는 데이터 (Auth/AuthV4 requestPermissionViewData).
 */
public class PermissionView {

    public static final String TAG = "PermissionView";

    public interface PermissionViewDataListener {
        /**
         * @param result Success with data, AuthV4SkipPermissionView (nothing to show) with null
         *               data, or a failure with null data
         */
        void onPermissionViewData(ResultAPI result, PermissionViewData data);
    }

    /** 권한 분류 (the dangerous permission groups; NONE for the others). id is what plugins send. */
    public enum PermissionCategory {
        /**
         * Plugins send id, not the ordinal. Existing ids must keep their numbers, and a new
         * constant needs an id of its own.
         */
        NONE(0),
        PHONE(1),
        STORAGE(2),
        CONTACTS(3),
        MICROPHONE(4),
        LOCATION(5),
        CAMERA(6),
        CALENDAR(7),
        SMS(8),
        SENSORS(9);

        public final int id;

        PermissionCategory(int id) {
            this.id = id;
        }
    }

    /** 권한 안내 화면 전체 */
    public static class PermissionViewData {
        /** 화면 제목 */
        public String contents;
        /** 안내할 권한들 */
        public PermissionViewUnitData[] permissions;
        /** 공통 안내 항목들 */
        public PermissionViewUnitData[] commons;

        public PermissionViewData(String contents, PermissionViewUnitData[] permissions, PermissionViewUnitData[] commons) {
            // The arrays are stored as given, not copied, so later changes by the caller show
            // through.
            this.contents = contents;
            this.permissions = permissions;
            this.commons = commons;
        }
    }

    /** 권한 하나의 안내 */
    public static class PermissionViewUnitData {
        public String title;
        public String contents;
        /** Android 권한 이름 (android.permission.XXX) */
        public String nativePermissionName;
        public PermissionCategory permissionCategory;

        public PermissionViewUnitData(String title, String contents, String nativePermissionName, PermissionCategory permissionCategory) {
            // Any field may be null; nothing here checks.
            this.title = title;
            this.contents = contents;
            this.nativePermissionName = nativePermissionName;
            // NONE for a permission outside the dangerous groups, such as an entry in commons.
            this.permissionCategory = permissionCategory;
        }
    }
}
