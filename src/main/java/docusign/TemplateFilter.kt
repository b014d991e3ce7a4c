package docusign

enum class TemplateFilter {
    // Created by me
    MY_TEMPLATES,

    // Shared with me
    SHARED_WITH_ME,

    FAVOURITES,

    /**
     * No restriction by ownership or favourite status.
     */
    ALL_TEMPLATES
}
