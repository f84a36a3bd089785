document.addEventListener("click", function (event) {
    var node = event.target;
    while (node && !(node.classList && node.classList.contains("question_text"))) {
        node = node.parentNode;
    }
    if (node && node.getAttribute("data-id")) {
        JsInterface.loadBookMark(node.getAttribute("data-id"));
    }
});
