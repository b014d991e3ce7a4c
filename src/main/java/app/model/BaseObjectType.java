package app.model;

/**
 * Values of a todo's "base_object_type": which entity its "base_object" id names.
 */
interface BaseObjectType {
    int INVALID = 0;
    int COMMENT = 10;
    int PAGE = 20;
    int X3D_PAGE = 30;
    int WORKFLOW_TASK = 40;
    int DOCUMENT = 50;
    int USER_BINDER = 60;
    int BINDER2 = 70;
    int TRANSACTION = 80;
    int WORKFLOW = 90;
}
