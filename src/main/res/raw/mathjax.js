// Typesets the TeX and MathML of the page once MathJax (loaded in the head) is there.
if (window.MathJax && MathJax.Hub) {
    MathJax.Hub.Config({
        tex2jax: {inlineMath: [['$', '$'], ['\\(', '\\)']], processEscapes: true},
        showMathMenu: false,
        messageStyle: 'none'
    });
    MathJax.Hub.Queue(['Typeset', MathJax.Hub]);
}
