package app.ui;

/**
 * The class of target must match action, or the cast throws ClassCastException. Action 0 expects
 * a Snackbar, 1 a TextInputLayout (clear text), 2 an AutoCompleteTextView (dropdown), and any other
 * value a TextInputLayout (password toggle).
 */
public final class FieldActionListener implements android.view.View.OnClickListener {
  public final int action;
  public final Object target;

  public FieldActionListener(int action, Object target) {
    this.action = action;
    this.target = target;

  }

  @Override
  public final void onClick(android.view.View view) {
      switch (this.action) {
          case 0: {
              com.google.android.material.snackbar.Snackbar snackbar = (com.google.android.material.snackbar.Snackbar) this.target;
              snackbar.dismiss();

              break;
          }
          case 1: {
              com.google.android.material.textfield.TextInputLayout textInputLayout = (com.google.android.material.textfield.TextInputLayout) this.target;
              android.widget.EditText editText = textInputLayout.getEditText();
              // The text is cleared in place, and the end icon is refreshed only when the edit text
              // exists.
              if (editText != null) {
                  android.text.Editable text = editText.getText();
                  if (text != null) {
                      text.clear();
                  }

                  textInputLayout.refreshEndIconDrawableState();
              }

              break;
          }
          case 2: {
              android.widget.AutoCompleteTextView dropdown = (android.widget.AutoCompleteTextView) this.target;
              dropdown.showDropDown();

              break;
          }
          default: {
              com.google.android.material.textfield.TextInputLayout passwordLayout = (com.google.android.material.textfield.TextInputLayout) this.target;
              android.widget.EditText editText = passwordLayout.getEditText();
              if (editText != null) {
                  // The selection end is saved before the transformation changes and restored
                  // after, so the cursor stays put. -1, meaning no selection, is not restored.
                  int selEnd = editText.getSelectionEnd();
                  // A password transformation is removed to reveal the text. Any other
                  // transformation, or none, is replaced by password masking.
                  if (editText.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                      editText.setTransformationMethod(null);
                  } else {
                      editText.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                  }

                  if (selEnd >= 0) {
                      editText.setSelection(selEnd);
                  }

                  passwordLayout.refreshEndIconDrawableState();
              }

              break;
          }
      }

  }

}
