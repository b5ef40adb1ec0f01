package com.example.offerwall.debug;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int chip_background_selector = 0x7f060049;

        public static int chip_text_selector = 0x7f06004a;

        public static int ellavex_accent = 0x7f0600fc;

        public static int ellavex_background = 0x7f0600fd;

        public static int ellavex_button = 0x7f0600fe;

        public static int ellavex_error = 0x7f0600ff;

        public static int ellavex_info = 0x7f060100;

        public static int ellavex_ok = 0x7f060101;

        public static int ellavex_text_primary = 0x7f060102;

        public static int ellavex_text_secondary = 0x7f060103;

        public static int ellavex_text_tertiary = 0x7f060104;

        public static int ellavex_warning = 0x7f060105;

        public static int radio_button_selector = 0x7f0603dd;

        public static int toggle_button_background_selector = 0x7f0603ee;

        public static int toggle_button_stroke_selector = 0x7f0603ef;

        public static int toggle_button_text_selector = 0x7f0603f0;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_background = 0x7f0800bc;

        public static int debug_pill_logo = 0x7f080134;
    }

    public static final class id {
        private id() {}

        public static int abTestCard = 0x7f0a0022;

        public static int abTestGroup = 0x7f0a0023;

        public static int abTestHeader = 0x7f0a0025;

        public static int abTestId = 0x7f0a0026;

        public static int abTestName = 0x7f0a0027;

        public static int activeExperimentsValue = 0x7f0a0061;

        public static int activeIndicator = 0x7f0a0062;

        public static int adapterStatus = 0x7f0a006f;

        public static int addPropertyButton = 0x7f0a0072;

        public static int assignmentModeGroup = 0x7f0a0095;

        public static int availabilityText = 0x7f0a00a2;

        public static int backendAssignmentOption = 0x7f0a00a4;

        public static int cacheConfigAge = 0x7f0a00cd;

        public static int cacheConfigContainer = 0x7f0a00ce;

        public static int cacheConfigEmpty = 0x7f0a00cf;

        public static int cacheConfigSource = 0x7f0a00d0;

        public static int cacheConfigValue = 0x7f0a00d1;

        public static int cacheCopyButton = 0x7f0a00d2;

        public static int chipAll = 0x7f0a00e2;

        public static int chipConfig = 0x7f0a00e3;

        public static int chipError = 0x7f0a00e4;

        public static int chipInit = 0x7f0a00e5;

        public static int chipShow = 0x7f0a00e6;

        public static int clearAllButton = 0x7f0a00e9;

        public static int configJson = 0x7f0a010d;

        public static int configSource = 0x7f0a010e;

        public static int configuredText = 0x7f0a010f;

        public static int contentStatus = 0x7f0a011b;

        public static int copyConfigButton = 0x7f0a011f;

        public static int copyRequestButton = 0x7f0a0120;

        public static int copySafetyConfigButton = 0x7f0a0121;

        public static int customPropertiesValue = 0x7f0a0127;

        public static int debugInfoText = 0x7f0a012d;

        public static int debugPillCard = 0x7f0a012e;

        public static int debugPillLogo = 0x7f0a012f;

        public static int editButton = 0x7f0a0156;

        public static int emptyState = 0x7f0a0163;

        public static int enabledText = 0x7f0a0164;

        public static int errorMessage = 0x7f0a016a;

        public static int eventPayload = 0x7f0a016e;

        public static int eventPriority = 0x7f0a016f;

        public static int eventProvider = 0x7f0a0170;

        public static int eventRetry = 0x7f0a0171;

        public static int eventTimestamp = 0x7f0a0172;

        public static int eventType = 0x7f0a0173;

        public static int experimentDetails = 0x7f0a01aa;

        public static int experimentName = 0x7f0a01ab;

        public static int experimentsTitle = 0x7f0a01ac;

        public static int exportButton = 0x7f0a01ad;

        public static int filterChips = 0x7f0a01bb;

        public static int forceGroupButton = 0x7f0a01c7;

        public static int groupName = 0x7f0a01d4;

        public static int hasAdvertisingIdValue = 0x7f0a01d8;

        public static int initStatus = 0x7f0a0218;

        public static int manualAssignmentOption = 0x7f0a024e;

        public static int manualGroupButtonA = 0x7f0a024f;

        public static int manualGroupButtonB = 0x7f0a0250;

        public static int manualGroupContainer = 0x7f0a0251;

        public static int manualGroupToggle = 0x7f0a0252;

        public static int manualOverrideHint = 0x7f0a0253;

        public static int overrideBadge = 0x7f0a0392;

        public static int overrideStatus = 0x7f0a0393;

        public static int payload = 0x7f0a039e;

        public static int pendingEventsEmpty = 0x7f0a03a0;

        public static int pendingEventsRecycler = 0x7f0a03a1;

        public static int priorityBadge = 0x7f0a03ba;

        public static int propertyKey = 0x7f0a03c4;

        public static int propertyValue = 0x7f0a03c5;

        public static int provider = 0x7f0a03c6;

        public static int providerName = 0x7f0a03c7;

        public static int publisherUserIdValue = 0x7f0a03c8;

        public static int recyclerView = 0x7f0a03cc;

        public static int removeButton = 0x7f0a03ce;

        public static int requestJson = 0x7f0a03d2;

        public static int safetyConfigJson = 0x7f0a03e5;

        public static int sdkName = 0x7f0a03f1;

        public static int sdkStatus = 0x7f0a03f2;

        public static int segmentAssignedValue = 0x7f0a0403;

        public static int segmentName = 0x7f0a0404;

        public static int statusBadge = 0x7f0a042c;

        public static int statusIcon = 0x7f0a042e;

        public static int tabLayout = 0x7f0a043c;

        public static int testProviderButton = 0x7f0a044c;

        public static int testValidationButton = 0x7f0a044e;

        public static int timestamp = 0x7f0a046b;

        public static int toolbar = 0x7f0a0479;

        public static int validationResultText = 0x7f0a04a6;

        public static int version = 0x7f0a04aa;

        public static int viewPager = 0x7f0a04ae;

        public static int xifaValue = 0x7f0a04d2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_debug_panel = 0x7f0d001c;

        public static int debug_pill_view = 0x7f0d005c;

        public static int fragment_antifraud = 0x7f0d0099;

        public static int fragment_cache = 0x7f0d009a;

        public static int fragment_config = 0x7f0d009b;

        public static int fragment_custom_properties = 0x7f0d009c;

        public static int fragment_dependencies = 0x7f0d009d;

        public static int fragment_events = 0x7f0d009e;

        public static int fragment_experiments = 0x7f0d009f;

        public static int fragment_identifiers = 0x7f0d00a0;

        public static int fragment_providers = 0x7f0d00a1;

        public static int item_custom_property = 0x7f0d00b2;

        public static int item_dependency = 0x7f0d00b3;

        public static int item_event = 0x7f0d00b4;

        public static int item_experiment = 0x7f0d00b5;

        public static int item_pending_event = 0x7f0d00b6;

        public static int item_provider = 0x7f0d00b7;
    }

    public static final class string {

        private string() {}

        public static int cache_config_age = 0x7f13004c;

        public static int cache_config_empty = 0x7f13004d;

        public static int cache_config_source = 0x7f13004e;

        public static int cache_config_title = 0x7f13004f;

        public static int cache_copy_button = 0x7f130050;

        public static int cache_event_priority = 0x7f130051;

        public static int cache_event_retry = 0x7f130052;

        public static int cache_event_timestamp = 0x7f130053;

        public static int cache_events_empty = 0x7f130054;

        public static int cache_events_title = 0x7f130055;

        public static int debug_pill_logo_content_description = 0x7f13013b;
    }

    public static final class style {
        private style() {}

        public static int ShapeAppearanceOverlay_Ellavex_Rounded = 0x7f1401f2;

        public static int ShapeAppearanceOverlay_Offerwall_DebugPill = 0x7f140206;

        public static int Style_Ellavex_Button_Filled = 0x7f140208;

        public static int Style_Ellavex_Button_Outlined = 0x7f140209;

        public static int Style_Ellavex_Chip_Filter = 0x7f14020a;
    }
}
