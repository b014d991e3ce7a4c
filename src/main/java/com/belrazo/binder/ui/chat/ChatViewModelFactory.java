/*
 * Hands ViewModelProvider a ChatFeedViewModel built beforehand and returns that same instance
 * whatever class is requested. With no instance it falls back to the base factory's no-argument
 * construction.
 */
package com.belrazo.binder.ui.chat;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ChatViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private ChatFeedViewModel presenter;

    public ChatViewModelFactory(ChatFeedViewModel presenter) {
        this.presenter = presenter;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (presenter != null) {
            return (T)presenter;
        }
        return super.create(modelClass);
    }
}
