-- Stand-in for the Amazon Redshift warehouse: the tables and columns that ReadDataFromDb and
-- ReadDataTemplatesFromDb query, Redshift's listagg(text, text), and a small sample of English
-- forms and template names. Loaded into the database dwh by start.sh.
SET client_min_messages = warning;
DROP SCHEMA IF EXISTS rpt CASCADE;
DROP SCHEMA IF EXISTS dwh CASCADE;
CREATE SCHEMA rpt;
CREATE SCHEMA dwh;

CREATE TABLE dwh.dim_form (form_id int PRIMARY KEY, form_name text, created_at date, "language" text, fields_count int);
CREATE TABLE dwh.dim_template (template_form_id int);
CREATE TABLE rpt.form_questions (form_id int, "position" int, question text);
CREATE TABLE rpt.form_metrics_daily (form_id int, met_tot_unique_submissions int);

-- listagg(value, separator): the values joined with the separator
CREATE OR REPLACE FUNCTION public.listagg_step(acc text, val text, sep text) RETURNS text
  LANGUAGE sql IMMUTABLE AS
  $$ SELECT CASE WHEN val IS NULL THEN acc WHEN acc IS NULL THEN val ELSE acc || sep || val END $$;
CREATE OR REPLACE AGGREGATE public.listagg(text, text) (SFUNC = public.listagg_step, STYPE = text);

-- Sample: eight forms of each of five themes, each with the theme's questions but one. The last
-- form of each theme was created yesterday, so that the predictions' default span finds it.
CREATE TEMP TABLE theme (t int, names text[], questions text[]);
INSERT INTO theme VALUES
 (1, ARRAY['Event Registration', 'Conference Registration', 'Workshop Signup Form'],
  ARRAY['What is your full name?', 'Which event session will you attend?',
        'Do you need a parking ticket for the event?', 'Which workshop would you like to join at the conference?',
        'Do you have any dietary requirements for the event lunch?', 'How did you hear about this conference?',
        'Would you like to receive the event schedule by email?']),
 (2, ARRAY['Customer Feedback Survey', 'Customer Satisfaction', 'Service Feedback'],
  ARRAY['How satisfied are you with our customer service?', 'How likely are you to recommend our service to a friend?',
        'What did you like most about our support team?', 'What should we improve in our service?',
        'How quickly did our support team answer your question?', 'Please rate the quality of our customer support.',
        'Any other feedback you would like to share with us?']),
 (3, ARRAY['Job Application', 'Internship Application', 'Job Application Form'],
  ARRAY['What position are you applying for?', 'Please upload your resume and cover letter.',
        'How many years of work experience do you have?', 'What salary do you expect for this position?',
        'When can you start working with our company?', 'Tell us about your previous job and your skills.',
        'Do you have references from previous employers?']),
 (4, ARRAY['Product Order Form', 'Online Order', 'Purchase Order'],
  ARRAY['Which product would you like to order?', 'How many items of the product do you want?',
        'What is your shipping address for the delivery?', 'Which payment method do you prefer for your order?',
        'Would you like gift wrapping for your order?', 'Choose the size and colour of the product.',
        'Do you want express delivery for this order?']),
 (5, ARRAY['Wedding RSVP', 'Wedding Invitation', 'Party RSVP'],
  ARRAY['Will you attend our wedding celebration?', 'How many guests will come with you to the wedding?',
        'Which meal would you like at the wedding dinner?', 'Do you have a song request for the party?',
        'Will you join us at the wedding ceremony in the church?', 'Do you need a hotel room near the wedding venue?',
        'Leave a message for the bride and groom.']);

INSERT INTO dwh.dim_form
SELECT t * 100 + n, names[1 + n % 3],
       CASE WHEN n = 8 THEN current_date - 1 ELSE date '2026-01-01' + n * 20 END, 'EN', 6
FROM theme, generate_series(1, 8) n;
INSERT INTO rpt.form_questions
SELECT t * 100 + n, p, questions[p]
FROM theme, generate_series(1, 8) n, generate_series(1, 7) p
WHERE p <> n % 7 + 1;
INSERT INTO rpt.form_metrics_daily SELECT form_id, 10 FROM dwh.dim_form;

-- Templates: forms of their own, named in at most three words
INSERT INTO dwh.dim_form VALUES
 (9001, 'Event Registration', date '2025-01-01', 'EN', 5),
 (9002, 'Customer Feedback', date '2025-01-01', 'EN', 5),
 (9003, 'Job Application', date '2025-01-01', 'EN', 5),
 (9004, 'Product Order', date '2025-01-01', 'EN', 5),
 (9005, 'Wedding RSVP', date '2025-01-01', 'EN', 5),
 (9006, 'Contact Form', date '2025-01-01', 'EN', 5);
INSERT INTO dwh.dim_template SELECT form_id FROM dwh.dim_form WHERE form_id > 9000;
