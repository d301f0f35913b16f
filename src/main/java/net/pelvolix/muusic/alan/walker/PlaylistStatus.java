package net.pelvolix.muusic.alan.walker;

/** Where a PlaylistManager's last request stands; persisted by the managers under their own name. */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
