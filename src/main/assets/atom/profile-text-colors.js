// Keeps the profile pages' text readable on the dark theme.
var style = document.createElement('style');
style.textContent = '.user-account, .user-account h1, .user-account h2, .user-account h3,'
    + ' .user-account label, .user-account td { color: #FFFFFF !important; }';
document.head.appendChild(style);
