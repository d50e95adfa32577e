document.title = "hello.web";
