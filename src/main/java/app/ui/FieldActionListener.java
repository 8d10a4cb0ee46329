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
              com.google.android.material.snackbar.Snackbar preclockFragment = (com.google.android.material.snackbar.Snackbar) this.target;
              preclockFragment.dismiss();

              break;
          }
          case 1: {
              com.google.android.material.textfield.TextInputLayout textFieldViewModel = (com.google.android.material.textfield.TextInputLayout) this.target;
              android.widget.EditText editText = textFieldViewModel.getEditText();
              // The text is cleared in place, and q() runs only when the edit text exists.
              if (editText != null && editText != null) {
                  android.text.Editable text = editText.getText();
                  if (text != null) {
                      text.clear();
                  }

                  textFieldViewModel.refreshEndIconDrawableState();
              }

              break;
          }
          case 2: {
              android.widget.AutoCompleteTextView endIconDelegate = (android.widget.AutoCompleteTextView) this.target;
              endIconDelegate.showDropDown();

              break;
          }
          default: {
              com.google.android.material.textfield.TextInputLayout passwordToggle = (com.google.android.material.textfield.TextInputLayout) this.target;
              android.widget.TextView textView = passwordToggle.getEditText();
              if (textView != null) {
                  // The selection end is saved before the transformation changes and restored
                  // after, so the cursor stays put. -1, meaning no selection, is not restored.
                  int selEnd = textView.getSelectionEnd();
                  android.widget.TextView p = passwordToggle.getEditText();
                  // A password transformation is removed to reveal the text. Any other
                  // transformation, or none, is replaced by password masking.
                  if (p != null && (p.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)) {
                      p = passwordToggle.getEditText();
                      p.setTransformationMethod(null);
                  } else {
                      p = passwordToggle.getEditText();
                      p.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                  }

                  if (selEnd >= 0) {
                      passwordToggle.getEditText().setSelection(selEnd);
                  }

                  passwordToggle.refreshEndIconDrawableState();
              }

              break;
          }
      }

  }

}
