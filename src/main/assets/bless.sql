INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, 3, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (230, 23, 2, 0);
