package yo.host.ui.landscape.common.model

/** A message for the user; [isError] tells an error from a notice. */
class ErrorMessage(val text: String, val isError: Boolean)
