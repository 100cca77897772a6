// Keeps the login page's text readable on the dark theme.
var style = document.createElement('style');
style.textContent = '.login-form, .login-form label, .login-form a { color: #FFFFFF !important; }'
    + ' .login-form input { color: #1B1A17 !important; background: #FFFFFF !important; }';
document.head.appendChild(style);
