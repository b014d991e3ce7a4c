package docusign

/**
 * The template folders shown in the DocuSign folder list, in display order.
 */
enum class BinderTodoStore { MY_TEMPLATES, SHARED_WITH_ME, FAVOURITES, ALL_TEMPLATES }
