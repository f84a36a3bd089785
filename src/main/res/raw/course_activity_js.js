// Reader settings the app calls through "javascript:" URLs on the article page (#articleHtml).
function updateFontSize(size) {
    $('#articleHtml').css('font-size', parseInt(size, 10) + 'px');
}

function changeTheme(theme) {
    $('body').removeClass('theme-white theme-night theme-sepia').addClass('theme-' + theme);
}

function changeLineHeight(height) {
    $('#articleHtml').removeClass('line-height-small line-height-medium line-height-large').addClass(height);
}

function changeTextAlignment(alignment) {
    $('#articleHtml').removeClass('justify-left justify-center justify').addClass(alignment);
}
