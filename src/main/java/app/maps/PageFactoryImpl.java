package app.maps;

import com.belrazo.binder.ui.page.MeetPageFactory;

/**
 * The app's page factory: the meet mapping of page types to views (files, PDF) that
 * MeetPageFactory leaves to a subclass to be used.
 */
public class PageFactoryImpl extends MeetPageFactory {
}
