/*
 * Holds the string keys used for request parameters and JSON response fields, grouped by request
 * in nested interfaces. Interface fields are implicitly public, static and final, and nested
 * interfaces are implicitly static, so a constant is read as Key.Init.Response.AD_DOMAIN with no
 * instance. BaseResponse and InitResponse look up JSON fields by these exact, case-sensitive
 * values, so changing a value changes which field they read.
 */
package com.torletro.yousnap.network;

public interface Key {
    // Product
    String PRODUCT = "product";
    String VERSION = "version";
    String PLATFORM = "platform";
    String VERSION_TYPE = "versiontype";
    String APPVERSION = "appversion";

    // Content Versions
    String IMAGECHEF_VERSION = "imagechefsVer";
    String FRAME_VERSION = "framesVer";
    String EFFECT_VERSION = "effectsVer";
    String COLLAGES_VERSION = "collagesVer";

    /**
     * STATUS is read by every BaseResponse built from an entity.
     */
    interface Base {
        interface Response {
            String STATUS = "status";
        }
    }

    interface Init {
        /**
         * The same value "lang" also appears in the GetNotices and GetStatus parameter groups,
         * each as its own constant.
         */
        interface Parameter {
            String LANGUAGE = "lang";
            String RESOLUTION = "resolution";
            String MODEL = "model";
            String VENDER = "vendor";
            String PHONE_ID = "phoneid";
            String HWID = "hwid";
            String TIMEZONE = "timezone";
            String SR = "sr";
            String TEMPLATE_VER = "templateVer";
        }

        /**
         * InitResponse reads the four domain keys and LATEST_VERSION from this group.
         */
        interface Response {
            String TESTBED_DOMAIN = "testbeddomain";
            String PRODUCTION_DOMAIN = "productiondomain";

            String AD_DOMAIN = "adDomain";
            String AD_TESTBED_DOMAIN = "adTestbedDomain";

            String FEEDBACK_DOMAIN = "feedbackdomain";
            String FEEDBACK_TESTBED_DOMAIN = "feedbacktestbeddomain";

            /**
             * The constant is named LATEST_VERSION, but its value "appVersion" differs in case
             * from the top-level APPVERSION "appversion", so the two name different JSON fields.
             */
            String LATEST_VERSION = "appVersion";

            String MAX_TID = "maxtid";
            String MAX_NID = "maxnid";
            String MAX_IMAGECHEF_TID = "imagechefmaxid";
            String MAX_FRAME_TID = "framemaxid";
            String MAX_EFFECT_TID = "effectmaxid";
            String MAX_COLLAGE_TID = "collagemaxid";

            String MID = "mid";
            String TEMPLATE_TOTAL_COUNT = "templatetotalcount";
            String NOTICE_TOTAL_COUNT = "noticetotalcount";
            String TEMPLATE_REVISION = "templaterevision";
            String NOTICE_REVISION = "noticerevision";
            String RANKING_REVISION = "rankingrevision";
        }

        /**
         * The group names here ("collages", "imageChefs", "frames", "effects", "bubbleText")
         * reappear with the same values in the GetNotices and GetStatus parameters.
         */
        interface TemplateVer {
            String TYPE = "type";
            String VER = "ver";
            String COLLAGES = "collages";
            String IMAGE_CHEFS = "imageChefs";
            String FRAMES = "frames";
            String EFFECTS = "effects";
            String BUBBLE_TEXT = "bubbleText";
        }
    }

    /**
     * Keys for GetNotices, split into request parameters, response fields and per-notice fields.
     */
    interface GetNotices {
        interface Parameter {
            String LANGUAGE = "lang";
            String START_DATE = "sdate";
            String START_INDEX = "sindex";
            String COUNT = "count";
            String TEMPLATE_VER = "templateVer";
            String IMAGECHEFS = "imageChefs";
            String FRAMES = "frames";
            String EFFECTS = "effects";
            String COLLAGES = "collages";
            String BUBBLETEXT = "bubbleText";
        }

        interface Response {
            String TOTAL_COUNT = "totalCount";
            String NOTICES = "notices";
        }

        interface Notices {
            String NID = "nid";
            String NOTICE_DATE = "noticedate";
            String THUMBNAIL_URL = "thumbnail";
            String SHORT_DESCRIPTION = "shortdesc";
            String DESCRIPTION = "desc";
            String ACTION_NAME = "actionname";
            String ACTION_URL = "actionurl";
        }
    }

    /**
     * Keys for GetStatus; Response.STATUS has the same value "status" as Base.Response.STATUS, so
     * both constants name the same field.
     */
    interface GetStatus {
        interface Parameter {
            String LANGUAGE = "lang";
            String TEMPLATE_VER = "templateVer";
            String YMK_VER = "ymkVer";
            String IMAGECHEFS = "imageChefs";
            String FRAMES = "frames";
            String EFFECTS = "effects";
            String COLLAGES = "collages";
            String BUBBLETEXT = "bubbleText";
            String SKU = "sku";
        }

        interface Response {
            String STATUS = "status";
            String TEMPLATE_STATUS = "templateStatus";
            String YMK_STATUS = "ymkStatus";
            String NOTICE_STATUS = "noticeStatus";
        }

        /**
         * Every value ends in "Status" and uses mixed case, so exact spelling matters for lookups.
         */
        interface YMKStatus {
            String FILM_STATUS = "filmStatus";

            String MK_STATUS = "mkStatus";
            String MKCATRGORYV2_STATUS = "mkCategoryV2Status";
            String CATEGORY_STATUS = "categoryStatus";

            String MKCATEGORY_STATUS = "mkCategoryStatus";
            String CATEGORY_LIST_STATUS = "categoryListStatus";
            String MKCATEGORY_LIST_STATUS = "mkCategoryListStatus";
            String SKU_STATUS = "skuStatus";
        }

        interface TemplateStatus {
            String CONTENT_STATUS = "contentStatus";
            String COLLAGE_STATUS = "collageStatus";
            String COLLAGE_CATEGORY_LIST_STATUS = "collageCategoryListStatus";
        }

        /**
         * LAST_MODIFIED, CATEGORY_ID and SHOW_NEW repeat values also defined in Category, so
         * either constant names the same field.
         */
        interface CommonColumns {
            String LAST_MODIFIED = "lastModified";
            String CATEGORY_ID = "categoryId";
            String SHOW_NEW = "showNew";
        }

        /**
         * "lastModified" recurs as a separate constant in most of the GetStatus groups that
         * follow.
         */
        interface ContentStatus {
            String LAST_MODIFIED = "lastModified";
            String RANKING_LAST_MODIFIED = "rankingLastModified";
            String MAX_TID = "maxTid";
            String TYPE = "type";
            String SUBTYPE = "subtype";
            String CLASSIC = "classic";
            String MODERN = "modern";
        }

        interface CollageStatus {
            String LAST_MODIFIED = "lastModified";
            String CATEGORY_LIST = "categoryList";
            String CATEGORY = "category";
        }

        interface CategoryList {
            String LAST_MODIFIED = "lastModified";
            String PARENT_CATEGORY_ID = "parentCategoryId";
        }

        interface Category {
            String LAST_MODIFIED = "lastModified";
            String CATEGORY_ID = "categoryId";
            String MAX_TID = "maxTid";
            String MODE = "mode";
            String SHOW_NEW = "showNew";
            String SUB_CATEGORY_LIST = "subCategoryList";
        }

        /**
         * The only key in this group is the shared "lastModified".
         */
        interface CollageCategoryListStatus {
            String LAST_MODIFIED = "lastModified";
        }

        interface SkuStatusColumns {
            String LAST_MODIFIED = "lastModified";
            String TYPE = "type";
        }

        /**
         * MAX_ID is "maxId", unlike MAX_TID in ContentStatus and Category, which is "maxTid".
         */
        interface NoticeStatusColumns {
            String LAST_MODIFIED = "lastModified";
            String MAX_ID = "maxId";
        }
    }

    /**
     * Unlike the other groups, the constant names here match their values exactly, such as Title
     * for "Title"; only iid is lower case.
     */
    interface FCMService {
        String iid = "iid";
        String Title = "Title";
        String Msg = "Msg";
        String Nid = "Nid";
        String NoticeId = "NoticeId";
        String Link = "Link";
        String IsSilent = "IsSilent";
        String TickerText = "TickerText";
    }
}
