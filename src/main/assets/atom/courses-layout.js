// Lays the course list out in one column on a phone.
var style = document.createElement('style');
style.textContent = '@media (max-width: 600px) { .course-list { display: grid !important;'
    + ' grid-template-columns: 1fr !important; gap: 12px !important; } }';
document.head.appendChild(style);
