/*
 * Shows a modal login dialog prefilled from main's stored login cookie. When Go is pressed, it
 * hands the trimmed username, the trimmed password and the save choice to main.setLoginCookie and
 * then hides itself. Because the dialog is modal and is made visible at the end of the
 * constructor, the constructor does not return until the dialog is hidden or closed.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
    public LoginDialog(final Main main) {
        super(main, "Login", true);
        String pass, user;
        String login_cookie = main.getLoginCookie();
        // The cookie is split at the first '|' only: "a|b|c" gives user "a" and password "b|c",
        // while a cookie without '|' leaves both fields empty.
        int separator = login_cookie.indexOf('|');
        if (separator == -1) {
            user = pass = "";
        } else {
            user = login_cookie.substring(0, separator);
            pass = login_cookie.substring(separator + 1);
        }
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(new JLabel("Note: Password is stored in plain text."));
        content.add(Box.createVerticalStrut(5));
        Box box;
        box = Box.createHorizontalBox();
        box.add(new JLabel("Username:"));
        box.add(Box.createHorizontalStrut(5));
        final JTextField name = new JTextField(10);
        box.add(name);
        content.add(box);
        name.setText(user);
        content.add(Box.createVerticalStrut(5));
        box = Box.createHorizontalBox();
        box.add(new JLabel("Password:"));
        box.add(Box.createHorizontalStrut(5));
        final JPasswordField password = new JPasswordField(10);
        box.add(password);
        content.add(box);
        password.setText(pass);
        content.add(Box.createVerticalStrut(5));
        box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        final JCheckBox checkBox = new JCheckBox();
        box.add(checkBox);
        box.add(Box.createHorizontalStrut(5));
        box.add(new JLabel("Save Information"));
        box.add(Box.createHorizontalGlue());
        content.add(box);
        // Save starts ticked whenever the cookie held a non-empty username or password.
        checkBox.setSelected(!user.isEmpty() || !pass.isEmpty());
        content.add(Box.createVerticalStrut(5));
        box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        JButton go = new JButton("Go!");
        box.add(go);
        box.add(Box.createHorizontalGlue());
        content.add(box);
        go.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                main.setLoginCookie(
                    name.getText().trim(),
                    password.getText().trim(),
                    checkBox.isSelected());
                // Closing the window without pressing Go never calls setLoginCookie.
                setVisible(false);
            }
        });
        // Making Go the default button lets Enter in either field submit the form.
        getRootPane().setDefaultButton(go);
        this.add(content);
        this.pack();
        // Passing null centres the dialog on the screen.
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

}
