package app.ui;

/**
 * The class of target must match action, or the cast throws ClassCastException. Action 0 expects
 * u1.k_2, 1 x1.c, 2 x1.j_2, and any other value x1.u_2.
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
              u1.k_2 preclockFragment = (u1.k_2) this.target;
              preclockFragment.a(3);

              break;
          }
          case 1: {
              x1.c textFieldViewModel = (x1.c) this.target;
              android.widget.EditText editText = textFieldViewModel.i;
              // The text is cleared in place, and q() runs only when the edit text exists.
              if (editText != null && editText != null) {
                  android.text.Editable text = editText.getText();
                  if (text != null) {
                      text.clear();
                  }

                  textFieldViewModel.q();
              }

              break;
          }
          case 2: {
              x1.j_2 endIconDelegate = (x1.j_2) this.target;
              endIconDelegate.u();

              break;
          }
          default: {
              x1.u_2 passwordToggle = (x1.u_2) this.target;
              android.widget.TextView textView = passwordToggle.f;
              if (textView != null) {
                  // The selection end is saved before the transformation changes and restored
                  // after, so the cursor stays put. -1, meaning no selection, is not restored.
                  int selEnd = textView.getSelectionEnd();
                  android.widget.TextView p = passwordToggle.f;
                  // A password transformation is removed to reveal the text. Any other
                  // transformation, or none, is replaced by password masking.
                  if (p != null && (p.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)) {
                      p = passwordToggle.f;
                      p.setTransformationMethod((android.text.method.TransformationMethod) null);
                  } else {
                      p = passwordToggle.f;
                      p.setTransformationMethod((android.text.method.TransformationMethod) android.text.method.PasswordTransformationMethod.getInstance());
                  }

                  if (selEnd >= 0) {
                      passwordToggle.f.setSelection(selEnd);
                  }

                  passwordToggle.q();
              }

              break;
          }
      }

  }

}
