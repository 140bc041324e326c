package com.actions.gallery3d.app;

/** STAND-IN (see AbstractGalleryActivityInterface): the library's page transitions are not drawn here. */
public class TransitionStore {
}
